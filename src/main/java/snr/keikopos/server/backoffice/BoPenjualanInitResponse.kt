/*
 * Holds one serializable response whose fields all have defaults except settings, which each
 * construction and decoding must supply.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization, absent fields decode to these defaults, and Json omits
 * default-valued fields unless encodeDefaults is set.
 */
@Serializable
data class BoPenjualanInitResponse(
    val success: Boolean = true,
    val perusahaan: BoPenjualanPerusahaan? = null,
    val settings: BoPenjualanSettings,
    val banks: List<BoPenjualanBank> = emptyList(),
    val lokasiList: List<String> = emptyList(),
    val customerTypes: List<BoPenjualanCustomerType> = emptyList(),
    val salesmanList: List<String> = emptyList(),
    val defaultCustomer: BoPenjualanCustomerRef? = null,
    val nextNoTrx: String = "",
    val nextNoOrder: String = "",
)
