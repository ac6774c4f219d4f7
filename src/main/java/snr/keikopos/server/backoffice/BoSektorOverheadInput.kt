/*
 * Serializable input where every field has a default, so decoding accepts omitted fields, and id
 * may be null.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSektorOverheadInput(
    val id: String? = null,
    val nama: String = "",
    val biaya: Double = 0.0,
    val kodeAkunBayar: String = "",
)
