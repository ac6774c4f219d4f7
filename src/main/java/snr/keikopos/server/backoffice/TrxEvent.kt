package snr.keikopos.server.backoffice

/** Satu kejadian transaksi pada sebuah barang. */
data class TrxEvent(
    val tanggal: String,
    val tipe: String,
    val noRef: String,
    val qty: Double,
    val nilai: Double,
)
