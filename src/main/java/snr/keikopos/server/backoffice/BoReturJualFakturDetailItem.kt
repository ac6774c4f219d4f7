/*
 * An immutable serializable record of one item line, holding identifiers, unit names, numeric
 * amounts and optional variant, batch and unit ids.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * With no defaults declared, every field, nullable ones included, must appear in decoded input
 * unless the decoder relaxes this.
 */
@Serializable
data class BoReturJualFakturDetailItem(
    val idx: Int,
    val kodeBarang: String,
    val namaBarang: String,
    val satuan: String?,
    val satuan2: String?,
    val qty: Double,
    val hpp: Double,
    val harga: Double,
    val subTotal: Double,
    val konversi: Double,
    val varianId: String?,
    val noBatch: String?,
    val unitId: String?
)
