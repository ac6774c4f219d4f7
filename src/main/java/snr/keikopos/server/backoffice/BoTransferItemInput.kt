/*
 * Holds one item entry that kotlinx.serialization can encode and decode; every property has a
 * default, so input that omits any key still decodes.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Only kodeBarang and qtyInput are non-null; the other eight properties become null when their
 * keys are omitted.
 */
@Serializable
data class BoTransferItemInput(
    val id: String? = null,
    val idx: Int? = null,
    val kodeBarang: String = "",
    val namaBarang: String? = null,
    val satuan: String? = null,
    val qtyInput: Double = 0.0,
    val konversi: Double? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val noBatch: String? = null
)
