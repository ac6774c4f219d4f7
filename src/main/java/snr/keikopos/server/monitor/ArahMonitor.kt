package snr.keikopos.server.monitor

/**
 * Arah/sifat peristiwa: [MASUK] = klien memanggil server, [KELUAR] = server/VPS
 * memanggil pihak luar, [LOKAL] = di dalam proses.
 */
enum class ArahMonitor { MASUK, KELUAR, LOKAL }
