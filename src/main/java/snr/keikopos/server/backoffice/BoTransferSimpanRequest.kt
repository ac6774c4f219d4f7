package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Simpan transfer stok antar lokasi; noTrx kosong = nomor baru. */
@Serializable
data class BoTransferSimpanRequest(
    val email: String,
    val noTrx: String? = null,
    val noTrxAsal: String? = null,
    val tanggal: String? = null,
    val terminalId: String? = null,
    val userId: String? = null,
    val lokasiAsal: String = "",
    val lokasiTujuan: String = "",
    val keterangan: String? = null,
    val items: List<BoTransferItemInput> = emptyList(),
)
