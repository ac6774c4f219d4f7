/*
 * Holds a back-office purchase detail reply: the purchase head, line items, supplier and units,
 * plus four summary totals.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable
import snr.keikopos.models.BeliHeadModel

/**
 * Every field has a default, so a no-argument instance has success true, empty lists, null head
 * and supplier, zero totals and konvensi "BRUTO", and decoding fills any missing key with these
 * values.
 */
@Serializable
data class BoPembelianDetailResponse(
    val success: Boolean = true,
    val head: BeliHeadModel? = null,
    val details: List<BoPembelianDetailItem> = emptyList(),
    val konvensi: String = "BRUTO",

    val ringkasanTotalBruto: Double = 0.0,
    val ringkasanPotonganItem: Double = 0.0,
    val ringkasanPotonganAkhir: Double = 0.0,
    val ringkasanTotalNetto: Double = 0.0,

    val supplier: BoPembelianSupplierRef? = null,
    val units: List<BoPembelianUnit> = emptyList()
)
