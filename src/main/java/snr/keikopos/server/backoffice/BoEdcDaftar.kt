/*
 * Serializable list of BoEdcBaris rows with an integer total carried alongside them.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoEdcDaftar(
    val items: List<BoEdcBaris>,
    val total: Int
)
