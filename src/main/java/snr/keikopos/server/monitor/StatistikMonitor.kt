package snr.keikopos.server.monitor

/** Snapshot keadaan server dan koneksi VPS. */
data class StatistikMonitor(
    val serverHidup: Boolean = false,
    val port: Int = 8080,
    val permintaan: Long = 0,
    val gagal: Long = 0,
    val klienUnik: Int = 0,
    val wsAktif: Int = 0,
    val sinkronTerakhirMs: Long? = null,
    val vpsStatus: String = "",
    val vpsLatensiMs: Long? = null,
)
