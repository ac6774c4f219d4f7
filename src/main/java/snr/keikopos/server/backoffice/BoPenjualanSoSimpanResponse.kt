/*
 * Reply to saving a sales order: order number plus stock warnings.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Missing ok and stokWarnings decode as true and empty.
 */
@Serializable
data class BoPenjualanSoSimpanResponse(
    val ok: Boolean = true,
    val noOrder: String,
    val stokWarnings: List<String> = emptyList()
)
