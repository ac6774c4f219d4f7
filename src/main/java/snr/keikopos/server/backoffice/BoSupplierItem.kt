/*
 * Serializable data record pairing a required kode string with a nullable nama.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSupplierItem(
	val kode: String,
	val nama: String?,
)
