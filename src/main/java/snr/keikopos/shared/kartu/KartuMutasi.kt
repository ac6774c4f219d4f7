/*
 * Builds customer and supplier ledger cards. kunciBlokKartu and namaBlokKartu decide which block
 * and name a transaction falls under. bayarSaatNota separates the part paid at the nota from later
 * settlements. susunKartuMutasiShared turns per-party mutation lists into seven-column text rows
 * with a running balance, formatted through the caller's format function.
 */
package snr.keikopos.shared.kartu

import kotlin.math.max
import snr.keikopos.shared.bulat2

/** Satu mutasi kartu pihak (nota atau pembayaran). */
data class MutasiKartuShared(
    val tanggal: String,
    val noTrx: String,
    val keterangan: String,
    val debit: Double,
    val kredit: Double,
)

/** Semua mutasi satu pihak (customer/supplier) dengan saldo awalnya (null = tidak ada). */
data class MutasiLawanShared(
    val nama: String,
    val mutasi: List<MutasiKartuShared>,
    val saldoAwal: Double?,
)

/** Pihak yang dikenal kartu: kode, nama, dan apakah sudah dihapus dari master. */
data class PihakKartuShared(val kode: String, val nama: String, val terhapus: Boolean)

/** Tabel kartu mutasi siap tampil. */
data class KartuMutasiSharedResult(val headers: List<String>, val rows: List<List<String>>)

/**
 * Bagian nota yang dibayar saat transaksi: total − sisa − pelunasan yang tertaut ke nota itu
 * (pelunasan tampil sebagai baris sendiri), tidak pernah negatif.
 */
fun bayarSaatNota(total: Double?, sisa: Double?, pelunasanTertaut: Double): Double =
    max(0.0, bulat2((total ?: 0.0) - (sisa ?: 0.0) - pelunasanTertaut))

/**
 * Kunci blok kartu untuk sebuah transaksi: kode pihak bila dikenal master; bila tidak, kode pihak
 * yang bernama sama (pihak aktif didahulukan); selain itu kode apa adanya, atau nama bila kode kosong.
 */
fun kunciBlokKartu(kode: String?, nama: String?, pemetaan: List<PihakKartuShared>): String {
    val k = kode?.trim().orEmpty()
    /**
     * A kode found in the master wins without looking at the name.
     */
    if (k.isNotEmpty() && pemetaan.any { it.kode == k }) return k
    val n = nama?.trim().orEmpty()
    if (n.isNotEmpty()) {
        // Names are compared trimmed and case-insensitively. A deleted party is used only when no
        // active party has that name.
        val sama = pemetaan.filter { it.nama.trim().equals(n, ignoreCase = true) }
        (sama.firstOrNull { !it.terhapus } ?: sama.firstOrNull())?.let { return it.kode }
    }
    /**
     * With no master match, the trimmed kode stays, or the trimmed name when the kode is blank; if
     * both are blank the result is "".
     */
    return k.ifEmpty { n }
}

/** Nama pihak untuk kunci blok; `cadangan` bila kunci bukan kode master. */
fun namaBlokKartu(kunci: String, cadangan: String, pemetaan: List<PihakKartuShared>): String =
    pemetaan.firstOrNull { it.kode == kunci }?.nama?.takeIf { it.isNotBlank() } ?: cadangan

/**
 * Susun kartu mutasi per pihak untuk periode [dari]..[sampai] (yyyy-MM-dd). Saldo awal periode =
 * saldo awal pihak (per [saldoAwalTgl]) + mutasi sebelum [dari]; mutasi sebelum [saldoAwalTgl]
 * sudah termuat dalam saldo awal pihak sehingga dilewati. Saldo berjalan = debit − kredit, atau
 * kredit − debit bila [saldoKredit] (kartu hutang). Pihak tanpa mutasi periode dan bersaldo nol
 * tidak ditampilkan. Tiap blok: baris SALDO AWAL, mutasi urut tanggal, lalu baris total.
 */
fun susunKartuMutasiShared(
    perLawan: List<MutasiLawanShared>,
    dari: String,
    sampai: String,
    labelLawan: String,
    labelDebit: String,
    labelKredit: String,
    format: (Double) -> String,
    saldoKredit: Boolean,
    saldoAwalTgl: String,
): KartuMutasiSharedResult {
    // Only the first ten characters are compared, so timestamps reduce to yyyy-MM-dd and plain
    // string order matches date order.
    val awal = dari.take(10)
    val akhir = sampai.take(10)
    val batasSaldoAwal = saldoAwalTgl.trim().take(10)
    fun arah(m: MutasiKartuShared) = if (saldoKredit) m.kredit - m.debit else m.debit - m.kredit
    val rows = mutableListOf<List<String>>()
    for (lawan in perLawan.sortedBy { it.nama.lowercase() }) {
        // A blank saldoAwalTgl becomes "", which every date is ≥, so no mutation is dropped.
        val berlaku = lawan.mutasi.filter { it.tanggal.take(10) >= batasSaldoAwal }
        val sebelum = berlaku.filter { it.tanggal.take(10) < awal }
        val periode = berlaku.filter { it.tanggal.take(10) in awal..akhir }.sortedBy { it.tanggal }
        // For example, saldoAwal 100 with earlier debit 50 and kredit 20 opens at 130 on a debit
        // card, or at 70 when saldoKredit is set. A null saldoAwal starts at 0.
        var saldo = (lawan.saldoAwal ?: 0.0) + sebelum.sumOf { arah(it) }
        // Parties skipped here produce no rows at all, not even the SALDO AWAL line.
        if (periode.isEmpty() && kotlin.math.abs(saldo) < 0.005) continue
        val ketAwal = if (batasSaldoAwal.isEmpty()) "SALDO AWAL" else "SALDO AWAL (per $batasSaldoAwal)"
        rows += listOf(lawan.nama, awal, "", ketAwal, "", "", format(saldo))
        for (m in periode) {
            saldo += arah(m)
            rows += listOf(lawan.nama, m.tanggal.take(10), m.noTrx, m.keterangan, format(m.debit), format(m.kredit), format(saldo))
        }
        // TOTAL sums only the period's debit and kredit, while its saldo column shows the closing
        // running balance.
        rows += listOf(lawan.nama, akhir, "", "TOTAL", format(periode.sumOf { it.debit }), format(periode.sumOf { it.kredit }), format(saldo))
    }
    return KartuMutasiSharedResult(listOf(labelLawan, "Tanggal", "No. Trx", "Keterangan", labelDebit, labelKredit, "Saldo"), rows)
}
