package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Response hasil menyimpan sebuah penggajian.
 *
 * @param success true jika simpan berhasil
 * @param message pesan berhasil/gagal
 * @param id      id baris penggajian yang dibuat
 * @param noTrx   nomor transaksi penggajian
 */
@Serializable
data class BoPenggajianSimpanResponse(
    val success: Boolean,
    val message: String,
    val id:      String? = null,
    val noTrx:   String? = null
)
