/*
 * Bundles a success flag, the next transaction number, location names, suppliers, settings and
 * banks into one serializable reply.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode to empty values with success true.
 */
@Serializable
data class BoReturBeliInitResponse(
    val success: Boolean = true,
    val nextNoTrx: String = "",
    val lokasiList: List<String> = emptyList(),
    val suppliers: List<BoPembelianSupplierRef> = emptyList(),
    val settings: BoPembelianSettings = BoPembelianSettings(),
    val banks: List<BoPenjualanBank> = emptyList(),
)
