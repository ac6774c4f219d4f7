package snr.keikopos.server.monitor

/**
 * Satu peristiwa pada sistem monitor.
 */
data class PeristiwaMonitor(
    val waktuMs: Long,
    val jenis: JenisMonitor,
    val arah: ArahMonitor = ArahMonitor.LOKAL,
    val judul: String,
    val detail: String = "",
    val klien: String = "",
    val statusHttp: Int? = null,
    val durasiMs: Long? = null,
    val sukses: Boolean = true,
    val penting: Boolean = false,
    val id: Long = 0,
)
