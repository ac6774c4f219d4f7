/*
 * Immutable record of one detail row, holding an item's code and name, quantity, price, discount,
 * totals, cost, units and conversion, location, and optional variant, batch and expiry values.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * No property has a default value, so the generated serializer requires every field when decoding;
 * with default Json settings the nullable fields accept null but must still be present.
 */
@Serializable
data class BoPenjualanDetailItem(
    val id: String,
    val idx: Int,
    val kodeBarang: String,
    val namaBarang: String,
    val qty: Double,
    val harga: Double,
    val discount: Double,
    val subDiscount: Double,
    val subTotal: Double,
    val hpp: Double,
    val subHpp: Double,
    val satuan: String?,
    val satuan2: String?,
    val konversi: Double,
    val lokasi: String,
    val bkp: Int?,
    val pointEnabled: Int?,
    val varianId: String?,
    val unitId: String?,
    val noBatch: String?,
    val tglExpired: String?,
    val unitQty: Double,
    val unitHarga: Double
)
