/*
 * Holds a nama, a Double saldo and a jenis string as a kotlinx-serializable record.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoKategoriNeraca(
    val nama : String,
    val saldo: Double,
    val jenis: String
)
