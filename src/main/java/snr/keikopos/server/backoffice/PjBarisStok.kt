package snr.keikopos.server.backoffice

/** Baris jurnal stok: akun, debet, kredit, dan keterangan. */
internal data class PjBarisStok(
    val akun: String,
    val debet: Double,
    val kredit: Double,
    val keterangan: String
)
