/*
 * Holds void details for one sales record as a serializable value; only the voiding user's id may
 * be null.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPenjualanVoidInfo(
    val id: String,
    val voidType: String,
    val voidReason: String,
    val userIdVoid: String?,
    val voidAt: String
)
