package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Simpan pecah stok: qtySumber barang kodeSumber di lokasi dipecah menjadi barang hasil; noTrx kosong = nomor baru. */
@Serializable
data class BoPecahSimpanRequest(
    val email: String,
    val noTrx: String? = null,
    val noTrxAsal: String? = null,
    val tanggal: String? = null,
    val terminalId: String? = null,
    val userId: String? = null,
    val lokasi: String = "",
    val kodeSumber: String = "",
    val qtySumber: Double = 0.0,
    val keterangan: String? = null,
    val items: List<BoPecahHasilInput> = emptyList(),
)
