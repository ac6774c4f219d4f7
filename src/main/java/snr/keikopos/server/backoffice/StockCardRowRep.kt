/*
 * Holds one stock-card line: date, transaction number, type, incoming and outgoing quantities, and
 * defaulted optional fields.
 */
package snr.keikopos.server.backoffice

data class StockCardRowRep(
    val tanggal: String,
    val noTrx: String,
    val tipe: String,
    val masuk: Double,
    val keluar: Double,
    val varian: String = "",
    val lawan: String = "",
    val saldoMutlak: Double? = null,
)
