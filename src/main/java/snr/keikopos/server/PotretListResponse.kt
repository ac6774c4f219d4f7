/*
 * Serializable response holding an email, the `dari` and `sampai` values, and a list of
 * `BarisPotret` rows.
 */
package snr.keikopos.server

import kotlinx.serialization.Serializable

@Serializable
internal data class PotretListResponse(
    val email: String,
    val dari: Long,
    val sampai: Long,
    val baris: List<BarisPotret>,
)
