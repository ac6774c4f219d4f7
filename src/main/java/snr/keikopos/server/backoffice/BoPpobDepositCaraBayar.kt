/*
 * Holds one kotlinx-serializable record of three strings and a Long biaya.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPpobDepositCaraBayar(
    val bank: String,
    val label: String,
    val biaya: Long,
    val penjelasan: String,
)
