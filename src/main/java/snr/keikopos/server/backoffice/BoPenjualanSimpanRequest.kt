/*
 * Carries a sale's header, customer, payment amounts, BG details, line items and optional sipnap
 * data as a kotlinx.serialization class.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the input decode to these values: customer
 * 000/UMUM, zero amounts, an empty item list and null optional fields.
 */
@Serializable
data class BoPenjualanSimpanRequest(
    val email: String = "",
    val noTrx: String = "",
    val editNoTrx: String? = null,
    val sourceNoOrder: String? = null,
    val tanggal: String? = null,
    val kodeCustomer: String = "000",
    val namaCustomer: String = "UMUM",
    val userId: String? = null,
    val discAkhir: Double = 0.0,
    val cashInput: Double = 0.0,
    val cardInput: Double = 0.0,
    val pointInput: Double = 0.0,
    val metodeBayar: String? = null,
    val selectedBank: String? = null,
    val noKartu: String? = null,
    val chargePersen: Double = 0.0,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val items: List<BoPenjualanItem> = emptyList(),
    val sipnap: BoPenjualanSipnap? = null
)
