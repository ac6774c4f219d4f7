/*
 * Serializable row that needs id and nama; jenisProses and telepon default to empty strings.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSektorRekananRow(
    val id: String,
    val nama: String,
    val jenisProses: String = "",
    val telepon: String = "",
)
