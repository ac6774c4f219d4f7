package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Init data untuk form Retur Jual. */
@Serializable
data class BoReturJualInitResponse(
    val success: Boolean = true,
    val nextNoTrx: String = "",
    val lokasiList: List<String> = emptyList(),
    val customers: List<BoReturJualCustomerRef> = emptyList(),
    val settings: BoPembelianSettings = BoPembelianSettings(),
    val banks: List<BoPenjualanBank> = emptyList()
)
