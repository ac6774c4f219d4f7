/*
 * Serializable back-office user row; isDeleted may be omitted in input and then reads as 0.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoUsersBaris(
  val id: String,
  val userId: String,
  val userName: String,
  val level: String?,
  val isDeleted: Int = 0,
)
