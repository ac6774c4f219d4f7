/*
 * Serializable response carrying a success flag, message, title, subtitle and the
 * BoReportGroupNota list.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPenjualanPerNotaResponse(
    val success: Boolean,
    val message: String,
    val title: String,
    val subtitle: String,
    val groups: List<BoReportGroupNota>
) {
    /**
     * The empty companion object lets companion extension functions be declared on this type.
     */
    companion object
}
