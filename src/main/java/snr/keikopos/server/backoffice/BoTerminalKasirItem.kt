/*
 * Serializable record of one cashier terminal: its device, last operator and time, and whether it
 * is authorized.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoTerminalKasirItem(
  val terminalId: String,
  val deviceName: String,
  val operatorTerakhir: String,
  val waktuTerakhir: String,
  val isAuthorized: Boolean
)
