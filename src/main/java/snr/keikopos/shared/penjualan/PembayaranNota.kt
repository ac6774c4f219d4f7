/*
 * Reads a sale nota's payment fields into a stored method key, a bank account, a card charge, cash
 * figures and a payment kind. Every method comparison goes through kunciMetode, so case, edge
 * spaces and blanks are normalised before any set or key test.
 */
package snr.keikopos.shared.penjualan

import kotlin.math.max
import snr.keikopos.shared.bulat2

/** Kunci metode bayar: huruf kecil tanpa spasi tepi; kosong berarti `tunai`. */
private fun kunciMetode(metode: String?): String = metode?.trim()?.lowercase()?.ifEmpty { null } ?: "tunai"

/** Cara bayar sebuah nota jual, dibaca dari metode dan sumber uang yang benar-benar terisi. */
enum class CaraBayarNota(val label: String) {
    TUNAI("Tunai"),
    DEBET_QRIS("Debet/QRIS/Transfer"),
    KARTU_KREDIT("Kartu Kredit"),
    BG("Bilyet Giro"),
    POINT("Point"),
    MIX("Campuran"),
    PIUTANG("Piutang"),
}

/** Aturan metode bayar nota jual (kunci `tunai`, `non_tunai`, `kartu_kredit`, `bg`, ...). */
object MetodeBayarNota {
    /**
     * bg is not in this set, so akunBankNota gives no bank for it, while bolehDisimpan still
     * treats it as non-cash.
     */
    private val PANEL_KARTU = setOf("non_tunai", "debet", "qris", "transfer", "kartu_kredit")

    /** Metode yang diisi lewat panel kartu: nominal non tunai, akun bank dan charge kartu. */
    fun pakaiPanelKartu(metode: String?): Boolean = kunciMetode(metode) in PANEL_KARTU

    /**
     * Metode yang boleh disimpan di nota: metode non tunai tanpa nominal non tunai
     * (`nonTunai` ≤ 0) disimpan sebagai `tunai`.
     */
    fun bolehDisimpan(metode: String?, nonTunai: Double): String {
        val k = kunciMetode(metode)
        // For example, " QRIS " with nonTunai 0 is stored as "tunai", and with nonTunai 50 as
        // "qris". Other keys, such as "point", pass through unchanged.
        return if ((pakaiPanelKartu(k) || k == "bg") && nonTunai <= 0.0) "tunai" else k
    }
}

/** Akun bank nota: hanya untuk metode panel kartu dengan nominal non tunai > 0 dan bank terpilih. */
fun akunBankNota(metode: String?, bank: String?, nonTunai: Double): String? =
    bank?.trim()?.takeIf { it.isNotEmpty() && nonTunai > 0.0 && MetodeBayarNota.pakaiPanelKartu(metode) }

/** Charge kartu = `persen`% dari total, dibulatkan 2 desimal; persen ≤ 0 tanpa charge. */
fun hitungChargeKartu(total: Double, persen: Double): Double =
    if (persen <= 0.0 || total <= 0.0) 0.0 else bulat2(total * persen / 100.0)

/** Uang tunai pada nota jual; `bayar` = tunai + non tunai + point yang diterima. */
object NotaPembayaranShared {
    /** Tunai yang diserahkan pelanggan (sebelum kembalian), tidak pernah negatif. */
    fun tunaiDiterima(bayar: Double?, nonTunai: Double?, pointPay: Double?): Double =
        max(0.0, bulat2((bayar ?: 0.0) - (nonTunai ?: 0.0) - max(0.0, pointPay ?: 0.0)))

    /** Tunai yang tinggal di laci: tunai diterima dikurangi kembalian, tidak pernah negatif. */
    fun tunaiMasukLaci(bayar: Double?, nonTunai: Double?, pointPay: Double?, change: Double?): Double =
        max(0.0, bulat2(tunaiDiterima(bayar, nonTunai, pointPay) - (change ?: 0.0)))
}

/**
 * Cara bayar nota dari sumber uang yang terisi: tidak ada sumber = PIUTANG, lebih dari satu = MIX,
 * hanya point = POINT, hanya tunai = TUNAI; hanya non tunai menurut metodenya
 * (`kartu_kredit`, `bg`, selain itu DEBET_QRIS).
 */
fun caraBayarNotaShared(metodeBayar: String?, bayar: Double?, nonTunai: Double?, pointPay: Double?): CaraBayarNota {
    // Cash is what bayar leaves after non-cash and points are taken out. For example, bayar
    // 100000, nonTunai 30000 and pointPay 0 give 70000, which together with the card amount makes
    // two sources and so MIX.
    val tunai = NotaPembayaranShared.tunaiDiterima(bayar, nonTunai, pointPay) > 0.0
    val kartu = (nonTunai ?: 0.0) > 0.0
    val point = (pointPay ?: 0.0) > 0.0
    return when (listOf(tunai, kartu, point).count { it }) {
        // When nothing at all was received, the result is PIUTANG whatever the method.
        0 -> CaraBayarNota.PIUTANG
        1 -> when {
            tunai -> CaraBayarNota.TUNAI
            // The stored method matters only when non-cash is the sole source.
            point -> CaraBayarNota.POINT
            else -> when (kunciMetode(metodeBayar)) {
                "kartu_kredit" -> CaraBayarNota.KARTU_KREDIT
                "bg" -> CaraBayarNota.BG
                else -> CaraBayarNota.DEBET_QRIS
            }
        }
        else -> CaraBayarNota.MIX
    }
}

/** Status lunas dari sisa tagihan: sisa di bawah setengah sen dianggap lunas (1), selain itu 0. */
fun lunasDariSisa(sisa: Double): Int = if (sisa < 0.005) 1 else 0
