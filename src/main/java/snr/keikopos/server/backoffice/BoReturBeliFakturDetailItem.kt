/*
 * Immutable serializable record of one detail row: index, item code and name, quantity, hpp,
 * subtotal and konversi, plus nullable satuan, varian, batch and unit fields.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding needs all twelve fields present; the nullable ones may
 * hold null.
 */
@Serializable
data class BoReturBeliFakturDetailItem(
    val idx: Int,
    val kodeBarang: String,
    val namaBarang: String,
    val satuan: String?,
    val satuan2: String?,
    val qty: Double,
    val hpp: Double,
    val subTotal: Double,
    val konversi: Double,
    val varianId: String?,
    val noBatch: String?,
    val unitId: String?,
)
