/*
 * Serializable reply bundling nextNoTrx, lookup lists, settings, banks and an optional draft into
 * one object.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys, and draft stays null when
 * absent.
 */
@Serializable
data class BoPembelianInitResponse(
    val success: Boolean = true,
    val nextNoTrx: String = "",
    val lokasiList: List<String> = emptyList(),
    val suppliers: List<BoPembelianSupplierRef> = emptyList(),
    val expedisiList: List<BoPembelianExpedisiRef> = emptyList(),
    val settings: BoPembelianSettings = BoPembelianSettings(),
    val draft: BoPembelianTempDraft? = null,
    val banks: List<BoPenjualanBank> = emptyList()
)
