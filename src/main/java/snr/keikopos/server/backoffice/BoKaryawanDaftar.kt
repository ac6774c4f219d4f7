/*
 * Serializable list of BoKaryawanBaris rows, carried together with a separate Long total.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoKaryawanDaftar(
    val items: List<BoKaryawanBaris>,
    val total: Long,
)
