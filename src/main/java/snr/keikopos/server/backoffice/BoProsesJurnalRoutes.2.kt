package snr.keikopos.server.backoffice

/**
 * Fungsi akun Connected Account yang pemetaannya divalidasi terhadap daftar CoA sebelum
 * proses jurnal. Fungsi di luar set ini tidak memblokir proses.
 */
private val FUNGSI_AKUN_PROSES_JURNAL = setOf(
    "biayaoperasi",
    "cogs",
    "diskonperoleh",
    "hutangdagang",
    "hutangexpedisi",
    "pendapatanlain",
    "persediaan",
    "prive",
    "retur",
    "selisihkas",
    "selisihpersediaan",
    "setoranpemilik",
    "uangmuka",
)