/*
 * Serializable list of BoPerusahaanBaris rows sent together with an Int total.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPerusahaanDaftar(val items: List<BoPerusahaanBaris>, val total: Int)
