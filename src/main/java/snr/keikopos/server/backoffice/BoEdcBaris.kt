/*
 * Serializable row holding an id, account number, optional bank (defaults to null) and integer
 * deletion flag (defaults to 0).
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoEdcBaris(
    val id: String,
    val noAccount: String,
    val bank: String? = null,
    val isDeleted: Int = 0
)
