/*
 * Serializable record pairing a header id with a suffix and kode.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable data class BoAkunSuffix(val headerId: Int, val suffix: String, val kode: String)
