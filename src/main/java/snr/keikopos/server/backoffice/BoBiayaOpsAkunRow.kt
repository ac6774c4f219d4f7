/*
 * Serializable row of an account code, a name and a header id; all three fields are required when
 * decoding.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoBiayaOpsAkunRow(
  val kodeAkun: String,
  val nama: String,
  val headerId: Int,
)
