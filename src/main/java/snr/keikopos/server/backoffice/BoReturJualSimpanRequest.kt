/*
 * Holds one request payload as a kotlinx.serialization data class: text header fields, two Double
 * amounts, a tax type and rate, and rows of BoReturJualNotaAsalRow and BoReturJualItemInput.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts JSON that omits any key; tipePpn becomes
 * EXCLUDED only when the key is absent, and an explicit null stays null.
 */
@Serializable
data class BoReturJualSimpanRequest(
    val email: String = "",
    val noTrx: String = "",
    val noTrxAsal: String? = null,
    val tanggal: String? = null,
    val customer: String = "",
    val namaCustomer: String? = null,
    val metodeBayar: String? = null,
    val noFakturPotong: String? = null,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
    val bank: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val tipePpn: String? = "EXCLUDED",
    val ppnRate: Double = 0.0,
    val userId: String? = null,
    val barisNotaAsal: List<BoReturJualNotaAsalRow> = emptyList(),
    val items: List<BoReturJualItemInput> = emptyList()
)
