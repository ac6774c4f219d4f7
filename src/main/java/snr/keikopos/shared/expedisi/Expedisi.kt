/*
 * Maps how a purchase nota's shipping cost was paid, read from a HutangExpedisi row number or from
 * the stored payment type, to its meaning and display label.
 */
package snr.keikopos.shared.expedisi

/**
 * Baris HutangExpedisi yang mencatat ongkir yang dibayar tunai saat nota beli (bernomor awalan
 * `CASH`), bukan pelunasan hutang expedisi.
 */
fun adalahBayarCashExpedisi(noTrx: String?): Boolean =
    noTrx?.trim()?.startsWith("CASH", ignoreCase = true) == true

/** Label cara bayar biaya perolehan (ongkir) nota beli. */
fun labelTipeBiayaPerolehan(tipe: String?): String {
    val t = tipe?.trim()?.uppercase().orEmpty()
    return when {
        t.isEmpty() || t == "CASH" || t == "TUNAI" -> "Tunai"
        t == "HUTANG_EXPEDISI" -> "Hutang Expedisi"
        // Checked after HUTANG_EXPEDISI, which also begins with HUTANG. Unknown types reach the
        // else branch and show the trimmed input in its own case.
        t.startsWith("HUTANG") -> "Hutang Supplier"
        else -> tipe!!.trim()
    }
}
