/*
 * Holds the customer point rules used at the till. These cover a customer's point balance, whether
 * a customer earns points, which conversion rate applies and how long membership is extended. A
 * separate function computes the points one note earns. All functions are pure calculations over
 * values passed in, with no stored state.
 */
package snr.keikopos.shared.point

import java.time.LocalDate
import kotlin.math.floor
import kotlin.math.max
import snr.keikopos.shared.bulat2

/** Aturan point member pelanggan. */
object PointPelanggan {
    /** Saldo point pelanggan = point awal + mutasi point nota (didapat − dipakai). */
    fun pointTurunan(pointAwal: Double?, mutasiNota: Double?): Double =
        bulat2((pointAwal ?: 0.0) + (mutasiNota ?: 0.0))

    /**
     * Pelanggan mendapat point bila program point aktif, bukan pelanggan umum (kosong/"000"),
     * tidak ditandai non-point (`nonPoint` = 1), dan keanggotaannya belum lewat `pointExpired`
     * (kosong berarti tanpa batas). Tanggal dibandingkan pada 10 karakter pertama (yyyy-MM-dd).
     */
    fun anggotaEligible(
        kodeCustomer: String?,
        nonPoint: Int?,
        programAktif: Boolean,
        pointExpired: String?,
        hariIni: String,
    ): Boolean {
        // A null code becomes an empty string, so a missing customer is treated like the general
        // customer.
        val kode = kodeCustomer?.trim().orEmpty()
        // These cheap disqualifiers are checked before any date is examined.
        if (!programAktif || kode.isEmpty() || kode == "000" || nonPoint == 1) return false
        // Only the yyyy-MM-dd prefix is kept, so a stored time part does not affect the
        // comparison.
        val batas = pointExpired?.trim()?.take(10).orEmpty()
        // Plain string comparison orders yyyy-MM-dd dates correctly. Membership still counts on
        // the expiry day itself, because the comparison is `>=`.
        return batas.isEmpty() || batas >= hariIni.take(10)
    }

    /** Konversi (rupiah per 1 point) milik pelanggan bila > 0, selain itu konversi setelan toko. */
    fun konversiBerlaku(konversiPelanggan: Double?, konversiToko: Double): Double =
        konversiPelanggan?.takeIf { it > 0.0 } ?: konversiToko

    /** Masa member diperpanjang 1 tahun dari tanggal kedaluwarsa lama, atau dari hari ini bila sudah lewat/kosong. */
    fun tanggalPerpanjang(pointExpired: String?, hariIni: String): String {
        // `hariIni` must start with a parseable date; otherwise LocalDate.parse throws.
        val hari = LocalDate.parse(hariIni.take(10))
        // A missing or unparseable expiry becomes null, and the extension is then counted from
        // today.
        val lama = runCatching { LocalDate.parse(pointExpired?.trim()?.take(10)) }.getOrNull()
        // An expiry equal to today counts as lapsed, so the new date is today plus one year.
        return (if (lama != null && lama.isAfter(hari)) lama else hari).plusYears(1).toString()
    }
}

/**
 * Point yang didapat satu nota: bagian subtotal ber-point yang tidak dibayar dengan point, dibagi
 * konversi (rupiah per point), dibulatkan ke bawah. Konversi ≤ 0 berarti tanpa point.
 */
fun pointDidapatNota(subtotalBerPoint: Double, konversi: Double, bayarPoint: Double): Double {
    // A zero or negative conversion returns 0 early, which also prevents division by zero.
    if (konversi <= 0.0) return 0.0
    // A negative bayarPoint is treated as 0, and the result is never negative. Example: subtotal
    // 125000, bayarPoint 5000 and konversi 10000 give floor(120000 / 10000) = 12.
    return floor(max(0.0, subtotalBerPoint - max(0.0, bayarPoint)) / konversi)
}
