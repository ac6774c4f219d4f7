/*
 * Defines a serializable record pairing OCR text teks with an optional supplier code and an
 * optional item code.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

@Serializable
data class OcrResolverModel(
    val id: String = "",
    val kodeSupplier: String? = null,
    val teks: String = "",
    val kodeBarang: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)
