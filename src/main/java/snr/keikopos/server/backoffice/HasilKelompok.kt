package snr.keikopos.server.backoffice

/** Hasil pengelompokan laporan. */
data class HasilKelompok(
    val groups: List<BoRepGroup>,
    val headers: List<String>,
    val rows: List<List<String>>,
    val detailHeaders: List<String>,
)
