package snr.keikopos.server

/**
 * Proyeksi minimal nota Model B untuk detail pihak: cukup sisa (utang
 * berjalan) + flag terhapus.
 */
internal data class NotaPihak(
  val noTrx: String,
  val sisa: Double,
  val terhapus: Boolean
)
