package snr.keikopos.server.backoffice

/**
 * Baris pembayaran ekspedisi: nilai bruto, PPh 23, dan metode bayar.
 */
internal data class PjBarisBayarExpedisi(
    val bruto: Double,
    val pph23: Double,
    val metodeBayar: String
)
