/*
 * Bundles an order head, its detail rows, a customer reference, a string-keyed map of doubles and
 * warning strings into one serializable response.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable
import snr.keikopos.models.JualOrderDetailModel
import snr.keikopos.models.JualOrderHeadModel

/**
 * Every field has a default, so a bare construction yields success true, null head and customer,
 * and empty collections.
 */
@Serializable
data class BoPenjualanSoDetailResponse(
    val success: Boolean = true,
    val head: JualOrderHeadModel? = null,
    val details: List<JualOrderDetailModel> = emptyList(),
    val customer: BoPenjualanCustomerRef? = null,
    val beratPerKode: Map<String, Double> = emptyMap(),
    val stokWarnings: List<String> = emptyList()
)
