/*
 * Helpers for a return that cuts the remaining balance of a nota instead of paying money back.
 * They pick out such payment methods, compute the new remaining amounts and the lunas flag when a
 * cut is made or undone, give the amount to restore when the return is cancelled, and tell whether
 * two nota dates fall on different days.
 */
package snr.keikopos.shared.repository

import java.time.LocalDate
import kotlin.math.max
import snr.keikopos.shared.bulat2
import snr.keikopos.shared.penjualan.lunasDariSisa

/** Integritas nomor nota. */
object IntegritasNota {
    /**
     * Dua tanggal nota (yyyy-MM-dd…) jatuh di hari yang berbeda; tanggal kosong berarti hari ini
     * (nota baru tanpa tanggal disimpan bertanggal hari ini).
     */
    fun bedaHari(tanggalA: String?, tanggalB: String?): Boolean {
        // Only the first 10 characters (the date) are compared. A null or blank date becomes
        // today's date in the system zone. Example: "2024-05-01 23:59:00" and "2024-05-01" are the
        // same day.
        fun hari(t: String?) = t?.trim()?.take(10)?.ifEmpty { null } ?: LocalDate.now().toString()
        return hari(tanggalA) != hari(tanggalB)
    }
}

/** Sisa nota setelah dipotong (atau dikembalikan) oleh retur potong nota. */
data class SisaNotaPotong(val sisa: Double, val sisaFaktur: Double, val lunas: Int)

/**
 * Potong (`kurangi` = true) atau kembalikan sisa nota sebesar [nilai]. `sisaFaktur` kosong
 * dihitung dari `sisa`; keduanya tidak pernah negatif dan `lunas` mengikuti `sisaFaktur`.
 */
fun hitungSisaNotaPotong(sisa: Double?, sisaFaktur: Double?, nilai: Double, kurangi: Boolean): SisaNotaPotong {
    /**
     * A cut subtracts nilai, and a restore adds it back.
     */
    val arah = if (kurangi) -nilai else nilai
    /**
     * The sum is rounded first and then kept at 0 or above. Example: sisa 100 cut by 150 gives
     * -50, which becomes 0.
     */
    val sisaBaru = max(0.0, bulat2((sisa ?: 0.0) + arah))
    /**
     * A null sisaFaktur falls back to sisa, and then to 0.
     */
    val fakturBaru = max(0.0, bulat2((sisaFaktur ?: sisa ?: 0.0) + arah))
    /**
     * lunas is taken only from the new sisaFaktur, not from sisa.
     */
    return SisaNotaPotong(sisaBaru, fakturBaru, lunasDariSisa(fakturBaru))
}

/**
 * Metode bayar retur yang memotong sisa nota (piutang/hutang) alih-alih mengembalikan uang:
 * setiap ejaan yang memuat "potong" (`potong_nota`, "Potong Nota", `POTONG-NOTA`, ...).
 */
fun metodePotongNota(metodeBayar: String?): Boolean =
    metodeBayar?.lowercase()?.filter { it.isLetter() }?.contains("potong") == true

/** Nilai yang dikembalikan ke nota saat retur potong nota dibatalkan: potongan tercatat, atau nominal retur bila tidak tercatat. */
fun nilaiPotongUntukRestore(nominal: Double, nominalPotong: Double?): Double =
    nominalPotong?.let { max(0.0, it) } ?: nominal
