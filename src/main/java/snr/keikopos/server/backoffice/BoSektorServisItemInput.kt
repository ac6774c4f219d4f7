/*
 * Serializable item record whose every field has a default, so decoding tolerates any omitted
 * field.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Absent numbers become zero and absent strings null; nothing here checks that values are
 * consistent.
 */
@Serializable
data class BoSektorServisItemInput(
    val id: String? = null,
    val urutan: Int = 0,
    val tipeItem: String? = null,
    val kodeBarang: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val noBatch: String? = null,
    val namaItem: String? = null,
    val qty: Double = 0.0,
    val harga: Double = 0.0,
    val mekanikId: String? = null,
)
