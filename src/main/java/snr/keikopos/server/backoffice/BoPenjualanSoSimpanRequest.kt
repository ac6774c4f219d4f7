package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Simpan sales order; noOrder yang sudah ada = edit selama masih OPEN. */
@Serializable
data class BoPenjualanSoSimpanRequest(
    val noOrder: String = "",
    val tglKirim: String? = null,
    val kodeCustomer: String? = null,
    val namaCustomer: String? = null,
    val salesman: String? = null,
    val namaSales: String? = null,
    val kodeSales: String? = null,
    val lokasi: String? = null,
    val catatan: String? = null,
    val discAkhir: Double = 0.0,
    val userId: String? = null,
    val items: List<BoPenjualanSoItem> = emptyList(),
)
