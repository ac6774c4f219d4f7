/*
 * Serializable pair of an account code and its name, one per row.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoJurnalUmumAkunRow(
    val kodeAkun: String,
    val nama: String,
)
