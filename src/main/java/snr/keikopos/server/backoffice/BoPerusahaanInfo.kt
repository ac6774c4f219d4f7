package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Perusahaan profile. */
@Serializable
data class BoPerusahaanInfo(
  val id: String,
  val naPer: String,
  val npwp: String? = null,
  val alamat: String? = null,
  val tlp: String? = null,
  val promo: String? = null,
  val pkp: Int = 0,
  val ppnVal: Double = 0.0,
)
