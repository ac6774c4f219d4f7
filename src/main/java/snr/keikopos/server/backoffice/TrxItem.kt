package snr.keikopos.server.backoffice

/** Satu baris transaksi barang. */
data class TrxItem(
    val tanggal: String,
    val noTrx: String,
    val tipe: String,
    val qty: Double,
    val lawan: String,
)
