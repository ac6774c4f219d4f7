/*
 * A kotlinx-serializable record of one batch: id, optional item code, batch number, location,
 * optional expiry string and stock quantity.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * When decoding, only id is required, and missing fields take their defaults.
 */
@Serializable
data class BoPenjualanBatch(
    val id: String,
    val kodeBarang: String? = null,
    val noBatch: String = "",
    val lokasi: String = "",
    val tglExpired: String? = null,
    val stok: Double = 0.0
)
