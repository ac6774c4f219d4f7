/*
 * Serializable holder of three strings whose defaults let decoding succeed when any field is
 * absent.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoBiayaOpsNextNo(
    val masuk: String = "",
    val keluar: String = "",
    val biaya: String = "",
)
