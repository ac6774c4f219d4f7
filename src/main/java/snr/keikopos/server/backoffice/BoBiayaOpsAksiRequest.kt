/*
 * Serializable request with an optional email and an id; JSON fields that are absent take these
 * defaults.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
internal data class BoBiayaOpsAksiRequest(
  val email: String? = null,
  val id: String = "",
)
