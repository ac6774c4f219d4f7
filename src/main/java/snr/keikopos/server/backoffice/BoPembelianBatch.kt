/*
 * Defines a serializable record keyed by id, with text fields and a numeric stok.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; missing fields take their defaults.
 */
@Serializable
data class BoPembelianBatch(
    val id: String,
    val kodeBarang: String? = null,
    val noBatch: String = "",
    val lokasi: String = "",
    val tglExpired: String? = null,
    val stok: Double = 0.0
)
