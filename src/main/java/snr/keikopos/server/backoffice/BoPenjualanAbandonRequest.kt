/*
 * Holds a backoffice abandon request as a kotlinx-serializable data class.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing any key still decodes: empty strings, zero numbers,
 * null optionals.
 */
@Serializable
data class BoPenjualanAbandonRequest(
    val email: String = "",
    val reason: String = "",
    val voidReason: String = "",
    val userIdVoid: String = "",
    val total: Double = 0.0,
    val totalItem: Int = 0,
    val namaCustomer: String? = null,
    /** Ringkasan item (opsional). */
    val itemsSummary: String? = null,
)
