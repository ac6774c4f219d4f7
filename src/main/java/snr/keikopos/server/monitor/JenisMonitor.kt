package snr.keikopos.server.monitor

/** Kategori sebuah peristiwa. */
enum class JenisMonitor { KLIEN, SINKRON, VPS, SERVER, SISTEM }
