/*
 * Compares the saldo column of customers and suppliers with the balance derived from their notes,
 * and corrects the differences. PihakSaldoNota holds the table, column and SQL fragments for each
 * side. saldoPihak puts them into one query that gives each active party's stored saldo, note
 * remainder total, note count and base. SaldoPihak turns that into a target, a mismatch flag and a
 * refusal case. Check and report functions only read; the diagnostic report also swallows errors.
 * terapkanKoreksiSaldoNota re-reads each chosen party inside one write transaction. It then either
 * copies the target into saldo or spreads the difference over note remainders through
 * sisaMengikutiSaldo.
 */
package snr.keikopos.db.maintenance

import androidx.room.PooledConnection
import androidx.room.useReaderConnection
import androidx.sqlite.SQLiteStatement
import kotlin.math.abs
import kotlin.math.min
import org.slf4j.LoggerFactory
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.shared.bulat2
import snr.keikopos.shared.penjualan.lunasDariSisa

/*
 * Saldo pihak lawan nota. Saldo menurut nota (ledger) = saldo awal + sisa nota aktif − bayar dan
 * retur aktif yang tidak menunjuk nota (aturan SaldoPiutangPelanggan / SaldoHutangSupplier);
 * kolom `saldo` Customer/Supplier adalah salinan turunannya.
 */

enum class PihakSaldoNota(
    val label: String,
    internal val tabel: String,
    internal val nota: String,
    internal val kolom: String,
    internal val bayar: String,
    internal val tautanBayar: String,
    internal val retur: String,
    internal val nilaiRetur: String,
    internal val syaratRetur: String,
) {
    /**
     * These fragments are spliced straight into SQL, so they must be valid SQL that refers to
     * alias r. A customer return counts when its method contains "potong" anywhere, ignoring case.
     */
    CUSTOMER("Pelanggan", "Customer", "JualHead", "customer", "Piutang", "jualId", "ReturJualHead",
        "COALESCE(r.nominalPotong, r.nominal, 0)", "LOWER(IFNULL(r.metodeBayar, '')) LIKE '%potong%'"),
    /**
     * A supplier return counts only on an exact trimmed match against one of the three listed
     * methods. Its value falls back to total, where a customer return falls back to nominal.
     */
    SUPPLIER("Supplier", "Supplier", "BeliHead", "supplier", "Hutang", "beliId", "ReturBeliHead",
        "COALESCE(r.nominalPotong, r.total, 0)", "LOWER(TRIM(IFNULL(r.metodeBayar, ''))) IN ('potong_nota', 'potong nota', 'kredit')"),
}

/** Arah koreksi: saldo mengikuti nota, atau sisa nota diubah mengikuti saldo. */
enum class ArahKoreksiSaldo { IKUTI_NOTA, IKUTI_SALDO }

/** Sebab baris tidak bisa dikoreksi: pihak tanpa nota aktif, atau saldo menurut nota negatif. */
enum class KasusTolakSaldo { TANPA_NOTA, SALDO_NEGATIF }

/** Saldo satu pihak lawan notanya. */
data class BarisSaldoNota(
    val pihak: PihakSaldoNota,
    val kode: String,
    val nama: String,
    val saldo: Double,
    /** Saldo menurut nota. */
    val targetNota: Double,
    val jumlahNotaHidup: Int,
    val kasusDitolak: KasusTolakSaldo?,
) {
    /**
     * A positive selisih means the stored saldo is above the balance derived from the notes.
     */
    val selisih: Double get() = saldo - targetNota
}

/**
 * diperiksa counts every active party. berbeda counts those beyond TOLERANSI_RUPIAH. The two
 * totals sum saldo and target over all parties, not only those that differ.
 */
data class CekSaldoNota(
    val diperiksa: Int,
    val berbeda: Int,
    val totalSaldo: Double,
    val totalTargetNota: Double,
    /** Pihak yang berbeda, selisih terbesar dulu. */
    val baris: List<BarisSaldoNota>,
    /** Pihak berbeda yang tidak masuk [baris] karena batas. */
    val terpotong: Int,
)

/**
 * Pairs one reported row with the direction in which its correction should be applied.
 */
data class PilihanKoreksiSaldoNota(val baris: BarisSaldoNota, val arah: ArahKoreksiSaldo)

/**
 * totalSebelum and totalSesudah sum saldo before and after over every re-read party, including
 * skipped and refused ones.
 */
data class HasilKoreksiSaldoNota(
    val diminta: Int,
    val diterapkan: Int,
    val dilewati: Int,
    val tidakBisaSaldoNegatif: Int,
    val tidakBisaTanpaNota: Int,
    val notaDiubah: Int,
    val totalSebelum: Double,
    val totalSesudah: Double,
)

/** Pihak yang saldonya menyimpang dari invarian; [sisaFaktur] = saldo menurut nota. */
data class SelisihSaldo(val labelPihak: String, val kode: String, val nama: String, val saldo: Double, val sisaFaktur: Double, val selisih: Double)

/**
 * Only laporSelisihInvarianAman writes to this logger.
 */
private val log = LoggerFactory.getLogger("snr.keikopos.db.maintenance.Saldo")

/**
 * rowVersion is kept so that any write sets a version above it through versiSesudah.
 */
internal class SaldoPihak(
    val id: String, val kode: String, val nama: String, val saldo: Double, val rowVersion: Long,
    val sisaNota: Double, val jumlahNota: Int,
    /** Saldo awal − bayar dan retur tanpa nota: bagian saldo di luar sisa nota. */
    val dasar: Double,
) {
    /**
     * The target is the base plus the note remainders. For example, dasar -50 with sisaNota 300
     * gives a target of 250, rounded by bulat2.
     */
    val target: Double get() = bulat2(dasar + sisaNota)
    /**
     * Differences within TOLERANSI_RUPIAH count as a match.
     */
    val beda: Boolean get() = abs(saldo - target) > TOLERANSI_RUPIAH
    /**
     * The checks run in order, so a party with no active notes is TANPA_NOTA even when its target
     * is also negative.
     */
    val kasus: KasusTolakSaldo?
        get() = when {
            jumlahNota == 0 -> KasusTolakSaldo.TANPA_NOTA
            target < -TOLERANSI_RUPIAH -> KasusTolakSaldo.SALDO_NEGATIF
            else -> null
        }
}

/** Saldo pihak aktif [p] lawan ledger notanya; [kodes] null = semua pihak. */
internal suspend fun PooledConnection.saldoPihak(p: PihakSaldoNota, kodes: List<String>?): List<SaldoPihak> {
    // Each note's remainder prefers sisaFaktur, then sisa. Payments and returns are counted only
    // when not linked to a note, through tautanBayar or noFakturPotong.
    val sql = "SELECT x.id, x.kode, IFNULL(x.nama, ''), IFNULL(x.saldo, 0), x.rowVersion, IFNULL(x.saldoAwal, 0), " +
        "(SELECT IFNULL(SUM(COALESCE(n.sisaFaktur, n.sisa, 0)), 0) FROM ${p.nota} n WHERE n.${p.kolom} = x.kode AND n.isDeleted = 0), " +
        "(SELECT COUNT(*) FROM ${p.nota} n WHERE n.${p.kolom} = x.kode AND n.isDeleted = 0), " +
        "(SELECT IFNULL(SUM(IFNULL(b.bayar, 0)), 0) FROM ${p.bayar} b WHERE b.${p.kolom} = x.kode AND b.isDeleted = 0 " +
        "AND IFNULL(b.${p.tautanBayar}, '') = ''), " +
        "(SELECT IFNULL(SUM(${p.nilaiRetur}), 0) FROM ${p.retur} r WHERE r.${p.kolom} = x.kode AND r.isDeleted = 0 " +
        "AND IFNULL(r.noFakturPotong, '') = '' AND ${p.syaratRetur}) " +
        "FROM ${p.tabel} x WHERE x.isDeleted = 0"
    // The columns are saldoAwal (5), remainder (6), count (7), payments (8) and returns (9), so
    // dasar = saldoAwal − payments − returns. For example, 1000 − 300 − 50 gives 650.
    fun baris(st: SQLiteStatement) = SaldoPihak(
        st.getText(0), st.getText(1), st.getText(2), st.getDouble(3), st.getLong(4),
        st.getDouble(6), st.getInt(7), st.getDouble(5) - st.getDouble(8) - st.getDouble(9),
    )
    // With no codes given, every active party is read in kode order.
    if (kodes == null) return daftar("$sql ORDER BY x.kode", baris = ::baris)
    // Duplicate codes are removed. The codes are queried in chunks of 500 to keep the number of
    // bound parameters small, and the chunk results are joined without being sorted again.
    return kodes.distinct().chunked(500).flatMap { bagian ->
        daftar("$sql AND x.kode IN (${tanda(bagian.size)})", *bagian.toTypedArray(), baris = ::baris)
    }
}

/**
 * This reading path always uses a reader connection. The correction path calls the connection
 * version inside its own transaction instead.
 */
private suspend fun KeikoDatabase.saldoPihak(p: PihakSaldoNota, kodes: List<String>?) = useReaderConnection { it.saldoPihak(p, kodes) }

/** Saldo piutang menurut ledger per kode pelanggan aktif; null bila ledger tidak terbaca. */
suspend fun bacaSaldoPelangganSemua(db: KeikoDatabase): Map<String, Double>? =
    runCatching { db.saldoPihak(PihakSaldoNota.CUSTOMER, null).associate { it.kode to it.target } }.getOrNull()

/** Saldo piutang menurut ledger untuk pelanggan [kodes] (kode tak dikenal tidak ada di peta). */
suspend fun bacaSaldoPelangganUntuk(db: KeikoDatabase, kodes: List<String>): Map<String, Double> =
    if (kodes.isEmpty()) emptyMap() else db.saldoPihak(PihakSaldoNota.CUSTOMER, kodes).associate { it.kode to it.target }

/** Saldo hutang menurut ledger per kode supplier aktif; null bila ledger tidak terbaca. */
suspend fun bacaSaldoSupplierSemua(db: KeikoDatabase): Map<String, Double>? =
    runCatching { db.saldoPihak(PihakSaldoNota.SUPPLIER, null).associate { it.kode to it.target } }.getOrNull()

/** Saldo hutang menurut ledger untuk supplier [kodes]. */
suspend fun bacaSaldoSupplierUntuk(db: KeikoDatabase, kodes: List<String>): Map<String, Double> =
    if (kodes.isEmpty()) emptyMap() else db.saldoPihak(PihakSaldoNota.SUPPLIER, kodes).associate { it.kode to it.target }

/**
 * Copies the computed target and refusal case into the public row type.
 */
private fun SaldoPihak.barisNota(p: PihakSaldoNota) = BarisSaldoNota(p, kode, nama, saldo, target, jumlahNota, kasus)

/** Bandingkan kolom saldo tiap pihak aktif dengan saldo menurut notanya; [batas] baris berbeda dikembalikan. */
suspend fun cekSaldoVsNota(db: KeikoDatabase, pihak: PihakSaldoNota, batas: Int): CekSaldoNota {
    // All parties are read once, and the totals below cover all of them.
    val semua = db.saldoPihak(pihak, null)
    // Parties are ordered by absolute difference, so large over- and under-statements come first
    // whatever their sign.
    val beda = semua.filter { it.beda }.sortedByDescending { abs(it.saldo - it.target) }
    // terpotong counts the differing parties left out by batas. coerceAtLeast keeps it at 0 when
    // batas is larger.
    return CekSaldoNota(
        semua.size, beda.size, bulat2(semua.sumOf { it.saldo }), bulat2(semua.sumOf { it.target }),
        beda.take(batas).map { it.barisNota(pihak) }, (beda.size - batas).coerceAtLeast(0),
    )
}

/** Pihak [pihak] (hanya [kode] bila diisi) yang saldonya menyimpang dari saldo menurut nota, terbesar dulu. */
suspend fun selisihInvarianSaldo(db: KeikoDatabase, pihak: PihakSaldoNota, kode: String?, batas: Int): List<SelisihSaldo> =
    db.saldoPihak(pihak, kode?.let { listOf(it) })
        .filter { it.beda }
        .sortedByDescending { abs(it.saldo - it.target) }
        .take(batas)
        .map { SelisihSaldo(pihak.label, it.kode, it.nama, it.saldo, it.target, bulat2(it.saldo - it.target)) }

/**
 * Catat ke log diagnostik bila saldo pelanggan [kodeCustomer] / supplier [kodeSupplier] menyimpang
 * dari notanya, dengan [konteks] pemicunya. Tidak pernah melempar galat.
 */
suspend fun laporSelisihInvarianAman(db: KeikoDatabase, konteks: String, kodeCustomer: String?, kodeSupplier: String?) {
    // Any exception from reading or comparing is caught and logged, so the caller's work is never
    // interrupted.
    try {
        // The customer and supplier codes are checked independently, and a null or blank code
        // skips that side.
        listOf(PihakSaldoNota.CUSTOMER to kodeCustomer, PihakSaldoNota.SUPPLIER to kodeSupplier).forEach { (p, kode) ->
            if (kode.isNullOrBlank()) return@forEach
            // A single code with batas 1 yields at most one row. Nothing is logged when the saldo
            // matches.
            selisihInvarianSaldo(db, p, kode, 1).forEach {
                log.warn("[Invarian] {}: {} {} saldo {} ≠ nota {} (selisih {})", konteks, it.labelPihak, it.kode, it.saldo, it.sisaFaktur, it.selisih)
            }
        }
    } catch (e: Exception) {
        // Only the exception message is logged, not the stack trace.
        log.warn("[Invarian] {}: pemeriksaan gagal: {}", konteks, e.message)
    }
}

/**
 * Terapkan koreksi saldo terpilih dalam satu transaksi. Tiap pihak dibaca ulang; yang sudah cocok
 * atau hilang dilewati, yang bersebab tolak dihitung sebagai tidak bisa. IKUTI_NOTA: saldo = saldo
 * menurut nota. IKUTI_SALDO: sisa nota aktif diubah agar saldo menurut nota sama dengan saldo —
 * kekurangan diambil dari nota terlama, kelebihan ditambahkan ke nota terbaru sampai totalnya.
 */
suspend fun terapkanKoreksiSaldoNota(db: KeikoDatabase, pilihan: List<PilihanKoreksiSaldoNota>): HasilKoreksiSaldoNota = db.transaksiTulis { c ->
    var diterapkan = 0; var dilewati = 0; var negatif = 0; var tanpaNota = 0; var notaDiubah = 0
    // sebelum and sesudah are summed raw and rounded only once at the end.
    var sebelum = 0.0; var sesudah = 0.0
    // Items are applied in the given order. A duplicate code is re-read the second time, and then
    // usually matches and is skipped.
    for ((b, arah) in pilihan) {
        val p = b.pihak
        // Re-reading inside the transaction means the decision uses current data, not the possibly
        // stale row the user picked.
        val s = c.saldoPihak(p, listOf(b.kode)).firstOrNull()
        // A party deleted since the check, or whose code no longer matches an active row, is
        // counted as skipped.
        if (s == null) { dilewati++; continue }
        // Refused and skipped parties also add their unchanged saldo to both totals.
        sebelum += s.saldo
        // saldoBaru stays equal to s.saldo unless a branch below changes it, and then no UPDATE is
        // issued.
        var saldoBaru = s.saldo
        // The branches are tried in order: already matching, no notes, negative, then the
        // direction. IKUTI_SALDO is also refused when saldo − dasar is negative, because note
        // remainders cannot add up below zero. For example, saldo 100 with dasar 150 is refused.
        when {
            !s.beda -> dilewati++
            s.kasus == KasusTolakSaldo.TANPA_NOTA -> tanpaNota++
            s.kasus == KasusTolakSaldo.SALDO_NEGATIF || (arah == ArahKoreksiSaldo.IKUTI_SALDO && s.saldo - s.dasar < -TOLERANSI_RUPIAH) -> negatif++
            arah == ArahKoreksiSaldo.IKUTI_NOTA -> { saldoBaru = s.target; diterapkan++ }
            else -> {
                // sisaMengikutiSaldo writes the note updates itself and returns -1 without writing
                // when the notes cannot absorb the change.
                val ubah = sisaMengikutiSaldo(db, c, p, s)
                // The target is re-read after the note updates, so saldo takes the balance
                // actually stored, including the rounding of each note.
                if (ubah < 0) dilewati++ else { notaDiubah += ubah; saldoBaru = c.saldoPihak(p, listOf(s.kode)).first().target; diterapkan++ }
            }
        }
        // Writing only when the value moved beyond tolerance avoids a version bump. This matters
        // for IKUTI_SALDO, where the re-read target usually equals the old saldo.
        if (abs(saldoBaru - s.saldo) > TOLERANSI_RUPIAH) {
            // The table name comes from the enum and the values are bound, so only saldo and
            // rowVersion change.
            c.jalankan("UPDATE ${p.tabel} SET saldo = ?, rowVersion = ? WHERE id = ?", saldoBaru, db.versiSesudah(s.rowVersion), s.id)
        }
        sesudah += saldoBaru
    }
    // The returned totals are rounded once here after all items have been summed.
    HasilKoreksiSaldoNota(pilihan.size, diterapkan, dilewati, negatif, tanpaNota, notaDiubah, bulat2(sebelum), bulat2(sesudah))
}

/** Ubah sisa nota aktif pihak [s] agar jumlahnya = saldo − dasar. Hasil: nota yang diubah, atau −1 bila tidak muat. */
private suspend fun sisaMengikutiSaldo(db: KeikoDatabase, c: PooledConnection, p: PihakSaldoNota, s: SaldoPihak): Int {
    // A local holder for each note's id, current remainder, total and version.
    data class Nota(val id: String, val sisa: Double, val total: Double, val rowVersion: Long)
    // Notes are ordered from oldest to newest by tanggal, with noTrx breaking ties. The loops
    // below depend on this order.
    val nota = c.daftar(
        "SELECT id, COALESCE(sisaFaktur, sisa, 0), IFNULL(total, 0), rowVersion FROM ${p.nota} " +
            "WHERE ${p.kolom} = ? AND isDeleted = 0 ORDER BY tanggal, noTrx", s.kode,
    ) { Nota(it.getText(0), it.getDouble(1), it.getDouble(2), it.getLong(3)) }
    // sisaUbah is the desired remainder total minus the current one. With saldo 500, dasar 100 and
    // sisaNota 550 it is -150, so remainders must shrink by 150.
    var sisaUbah = (s.saldo - s.dasar) - s.sisaNota
    val baru = HashMap<String, Double>()
    // A reduction walks from the oldest note, and an increase walks from the newest.
    for (n in if (sisaUbah < 0) nota else nota.asReversed()) {
        if (abs(sisaUbah) <= TOLERANSI_RUPIAH) break
        // A reduction takes at most the note's remainder, with a negative remainder treated as 0.
        // An increase fills at most up to the note total. For example, total 200 with sisa 120 and
        // a need of +100 gives 80 here, and the other 20 goes to the next older note.
        val geser = if (sisaUbah < 0) -min(n.sisa.coerceAtLeast(0.0), -sisaUbah) else min((n.total - n.sisa).coerceAtLeast(0.0), sisaUbah)
        // A note with no room is skipped without being recorded.
        if (abs(geser) <= TOLERANSI_RUPIAH) continue
        // Only the new remainders are collected here, so nothing is written if the loop ends
        // short.
        baru[n.id] = bulat2(n.sisa + geser)
        sisaUbah -= geser
    }
    // Whatever cannot be absorbed within tolerance makes the whole change return -1 with no note
    // touched.
    if (abs(sisaUbah) > TOLERANSI_RUPIAH) return -1
    // The writes follow the oldest-first order, and only notes that have an entry in baru are
    // updated.
    for (n in nota) {
        val sisa = baru[n.id] ?: continue
        // sisa and sisaFaktur get the same value, and lunas is set from it through lunasDariSisa.
        c.jalankan(
            "UPDATE ${p.nota} SET sisa = ?, sisaFaktur = ?, lunas = ?, rowVersion = ? WHERE id = ?",
            sisa, sisa, lunasDariSisa(sisa), db.versiSesudah(n.rowVersion), n.id,
        )
    }
    // The count of notes rewritten, which is 0 when the difference was already within tolerance.
    return baru.size
}
