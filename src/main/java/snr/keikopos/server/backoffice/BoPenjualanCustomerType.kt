/*
 * Serializable record of an id, a name and two integers, each integer decoding as 0 when absent.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPenjualanCustomerType(
    val id: String,
    val nama: String,
    val isDefault: Int = 0,
    val sortOrder: Int = 0,
)
