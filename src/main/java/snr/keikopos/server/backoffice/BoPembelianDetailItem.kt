/*
 * Holds one immutable detail row: item code and name, quantity, price and discount amounts, two
 * units with a conversion factor, location, and optional variant, batch and expiry fields.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Nullable properties have no default values, so under default Json settings each key must still
 * be present when decoding, though its value may be null.
 */
@Serializable
data class BoPembelianDetailItem(
    val id: String,
    val idx: Int,
    val kodeBarang: String,
    val namaBarang: String,
    val qty: Double,
    val hpp: Double,
    val discount: Double,
    val subDiscount: Double,
    val subTotal: Double,
    val satuan: String?,
    val satuan2: String?,
    val konversi: Double,
    val lokasi: String,
    val bkp: Int?,
    val varianId: String?,
    val noBatch: String?,
    val tglExpired: String?,
    val biayaPerolehan: Double,
    val unitQty: Double,
    val unitHpp: Double
)
