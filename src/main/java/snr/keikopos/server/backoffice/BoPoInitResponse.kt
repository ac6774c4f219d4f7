/*
 * Serializable reply holding a success flag, a message, supplier options and two default strings;
 * built with no arguments, it reports success with empty values.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPoInitResponse(
    val success: Boolean = true,
    val message: String = "",
    val suppliers: List<BoPoSupplierOption> = emptyList(),
    val defaultDari: String = "",
    val defaultSampai: String = ""
)
