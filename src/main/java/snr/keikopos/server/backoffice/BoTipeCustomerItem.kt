/*
 * Serializable customer-type entry; decoding falls back to 0 when isDefault or sortOrder is
 * missing.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoTipeCustomerItem(
  val id: String,
  val nama: String,
  val isDefault: Int = 0,
  val sortOrder: Int = 0
)
