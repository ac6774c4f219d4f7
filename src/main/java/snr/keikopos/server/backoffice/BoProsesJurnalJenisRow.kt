/*
 * Serializable kode and nama pair; the data class gives it value equality and copy.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoProsesJurnalJenisRow(
    val kode: String,
    val nama: String,
)
