/*
 * Serializable record with a code, a nullable name and an integer flag that may be left out of
 * input, defaulting to 0.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoJenisItem(val kode: String, val nama: String?, val isDeleted: Int = 0)
