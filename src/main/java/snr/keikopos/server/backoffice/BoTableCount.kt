/*
 * Serializable table-name and integer-count pair; neither field has a default, so decoding
 * requires both.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoTableCount(
    val tabel: String,
    val baris: Int,
)
