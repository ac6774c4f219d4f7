package snr.keikopos.server.monitor

/** Kelas status HTTP untuk warna/badge: 2xx OK, 3xx alih jalur, 4xx klien, 5xx server, lainnya tidak diketahui. */
enum class KelasStatus { OK, ALIH, KLIEN_GAGAL, SERVER_GAGAL, TIDAK_DIKETAHUI }
