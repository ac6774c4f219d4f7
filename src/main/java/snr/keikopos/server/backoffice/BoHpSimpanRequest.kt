/*
 * Carries one save request as a kotlinx.serialization data class, with text fields for
 * identifiers, dates, customer, supplier, bank and BG details, and Double fields for payment
 * amounts.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when a key is absent: missing text fields
 * become null and missing amounts become 0.0.
 */
@Serializable
data class BoHpSimpanRequest(
    val email: String? = null,
    val id: String? = null,
    val noTrx: String? = null,
    val tanggal: String? = null,
    val noFaktur: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val bayar: Double = 0.0,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
    val pph23: Double = 0.0,
    val metodeBayar: String? = null,
    val bank: String? = null,
    val keterangan: String? = null,
    val jualId: String? = null,
    val beliId: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val userId: String? = null
)
