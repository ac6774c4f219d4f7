/*
 * Holds the three strings gaji, kasbon and bayar as one kotlinx-serializable record.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPenggajianNextNo(
    val gaji: String,
    val kasbon: String,
    val bayar: String,
)
