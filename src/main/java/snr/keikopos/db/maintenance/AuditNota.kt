/*
 * Checks active sales notes (JualHead against their JualDetail lines), can repair two of the
 * findings, and normalises the stored payment method of old notes. ringkasan runs every check on
 * one connection, and audit wraps it in a reader connection. perbaiki first takes a before
 * summary. Then, in one work lambda, it lists version-zero rows and discount mismatches and
 * rewrites them only when apply is set. It re-audits for the after summary only if something was
 * written. The lambda runs in a write transaction when applying and on a reader connection
 * otherwise, so a preview never writes.
 */
package snr.keikopos.db.maintenance

import androidx.room.PooledConnection
import androidx.room.useReaderConnection
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.shared.bulat2
import snr.keikopos.shared.penjualan.MetodeBayarNota
import snr.keikopos.shared.penjualan.akunBankNota

/** Jumlah rincian aktif per nota: diskon baris dan subtotal bersih. */
private const val RINCIAN =
    "(SELECT noTrx, SUM(IFNULL(subDiscount, 0)) AS diskon, SUM(IFNULL(subTotal, 0)) AS bersih FROM JualDetail " +
        "WHERE isDeleted = 0 GROUP BY noTrx) s"

/** Total nota menurut rinciannya: subtotal bersih − diskon akhir + charge. */
private const val NETTO = "s.bersih - IFNULL(h.discAkhir, 0) + IFNULL(h.charge, 0)"

/**
 * Audit integritas nota jual: diskon kepala lawan diskon rincian, nota tanpa rincian, baris berversi 0
 * (tak terbawa tarik sync), nomor kembar, tanggal kepala lawan rincian, dan nota void yang rinciannya
 * masih hidup. [perbaiki] menstempel versi baris berversi 0 dan menyamakan diskon kepala dengan
 * jumlah diskon rinciannya; temuan lain hanya dilaporkan.
 */
object AuditNota {
    /**
     * total is the stored head total; netto is what the active lines give through NETTO, so the
     * two can be compared.
     */
    data class ContohNota(val noTrx: String, val tanggal: String?, val total: Double, val netto: Double)

    data class Ringkasan(
        val notaHidup: Int,
        val selisihDiskon: Int,
        val selisihDiskonRupiah: Double,
        val rincianHilangKosong: Int,
        val rincianVersiNol: Int,
        val dokumenVersiNol: Int,
        val nomorKembar: Int,
        val kepalaBedaHari: Int,
        val voidDenganRincianHidup: Int,
        val contohSelisihDiskon: List<ContohNota>,
        val contohBedaHari: List<ContohNota>,
    ) {
        /**
         * True when any counter is positive, including the version-zero counts.
         */
        val perluPerhatian: Boolean
            get() = selisihDiskon + rincianHilangKosong + rincianVersiNol + dokumenVersiNol + nomorKembar +
                kepalaBedaHari + voidDenganRincianHidup > 0

        /**
         * versi0 shows the detail count, then the head count.
         */
        fun ringkasSatuBaris(): String =
            "nota=$notaHidup diskon=$selisihDiskon (Rp ${"%.0f".format(selisihDiskonRupiah)}) tanpaRincian=$rincianHilangKosong " +
                "versi0=$rincianVersiNol/$dokumenVersiNol kembar=$nomorKembar bedaHari=$kepalaBedaHari voidHidup=$voidDenganRincianHidup"
    }

    data class Hasil(
        val terapkan: Boolean,
        val rincianDistempel: Int,
        val notaDiskonDirapikan: Int,
        val diskonDirapikanRupiah: Double,
        /** Versi pertama blok yang dipakai (0 bila tidak ada yang ditulis). */
        val versiDasar: Long,
        val pesan: String,
        val sebelum: Ringkasan,
        val sesudah: Ringkasan,
    )

    /**
     * Mismatch for head id. diskonRincian is the sum of active line discounts, and beda is that
     * sum minus the head discount.
     */
    private class SelisihDiskon(val id: String, val contoh: ContohNota, val diskonRincian: Double, val beda: Double)

    /**
     * Lists active heads whose discount is more than TOLERANSI_RUPIAH away from their line
     * discounts, newest first. Heads with no active line never appear because of the inner join
     * with RINCIAN. Example: a head discount of 5000 with line discounts 2000 and 4000 gives
     * diskonRincian 6000 and beda 1000.
     */
    private suspend fun PooledConnection.selisihDiskon() = daftar(
        "SELECT h.id, h.noTrx, h.tanggal, h.total, $NETTO, s.diskon, s.diskon - IFNULL(h.discount, 0) FROM JualHead h " +
            "JOIN $RINCIAN ON s.noTrx = h.noTrx WHERE h.isDeleted = 0 AND ABS(IFNULL(h.discount, 0) - s.diskon) > ? ORDER BY h.tanggal DESC",
        TOLERANSI_RUPIAH,
    ) { SelisihDiskon(it.getText(0), ContohNota(it.getText(1), it.getText(2), it.getDouble(3), it.getDouble(4)), it.getDouble(5), it.getDouble(6)) }

    /**
     * For single-row COUNT queries; single() throws if the query yields no row or more than one.
     */
    private suspend fun PooledConnection.hitung(sql: String) = daftar(sql) { it.getInt(0) }.single()

    private suspend fun PooledConnection.ringkasan(): Ringkasan {
        val diskon = selisihDiskon()
        // Notes with at least one active, dated line whose first 10 characters differ from the
        // head's date. Lines with a null or empty date are ignored.
        val bedaHari = daftar(
            "SELECT h.noTrx, h.tanggal, h.total, $NETTO FROM JualHead h JOIN $RINCIAN ON s.noTrx = h.noTrx WHERE h.isDeleted = 0 " +
                "AND EXISTS (SELECT 1 FROM JualDetail d WHERE d.noTrx = h.noTrx AND d.isDeleted = 0 AND IFNULL(d.tanggal, '') <> '' " +
                "AND substr(d.tanggal, 1, 10) <> substr(h.tanggal, 1, 10)) ORDER BY h.tanggal DESC"
        ) { ContohNota(it.getText(0), it.getText(1), it.getDouble(2), it.getDouble(3)) }
        // Version-zero counts include deleted rows. nomorKembar counts numbers shared by two or
        // more active heads. voidDenganRincianHidup counts numbers that exist only as deleted
        // heads but still have active lines. Each sample list keeps only its first ten entries.
        return Ringkasan(
            notaHidup = hitung("SELECT COUNT(*) FROM JualHead WHERE isDeleted = 0"),
            selisihDiskon = diskon.size,
            selisihDiskonRupiah = bulat2(diskon.sumOf { kotlin.math.abs(it.beda) }),
            rincianHilangKosong = hitung(
                "SELECT COUNT(*) FROM JualHead h WHERE h.isDeleted = 0 AND NOT EXISTS " +
                    "(SELECT 1 FROM JualDetail d WHERE d.noTrx = h.noTrx AND d.isDeleted = 0)"
            ),
            rincianVersiNol = hitung("SELECT COUNT(*) FROM JualDetail WHERE rowVersion = 0"),
            dokumenVersiNol = hitung("SELECT COUNT(*) FROM JualHead WHERE rowVersion = 0"),
            nomorKembar = hitung("SELECT COUNT(*) FROM (SELECT noTrx FROM JualHead WHERE isDeleted = 0 GROUP BY noTrx HAVING COUNT(*) > 1)"),
            kepalaBedaHari = bedaHari.size,
            voidDenganRincianHidup = hitung(
                "SELECT COUNT(DISTINCT h.noTrx) FROM JualHead h WHERE h.isDeleted <> 0 " +
                    "AND EXISTS (SELECT 1 FROM JualDetail d WHERE d.noTrx = h.noTrx AND d.isDeleted = 0) " +
                    "AND NOT EXISTS (SELECT 1 FROM JualHead x WHERE x.noTrx = h.noTrx AND x.isDeleted = 0)"
            ),
            contohSelisihDiskon = diskon.take(10).map { it.contoh },
            contohBedaHari = bedaHari.take(10),
        )
    }

    /** Ringkasan audit, baca saja. */
    suspend fun audit(db: KeikoDatabase): Ringkasan = db.useReaderConnection { it.ringkasan() }

    /** Periksa perbaikan; dengan [apply] stempel versi dan rapikan diskon ditulis dalam satu transaksi. */
    suspend fun perbaiki(db: KeikoDatabase, apply: Boolean): Hasil {
        // Read on its own reader connection before the work runs, so it shows the state before any
        // write.
        val sebelum = audit(db)
        val kerja: suspend (PooledConnection) -> Hasil = { c ->
            val stempel = c.daftar("SELECT 'JualDetail', id FROM JualDetail WHERE rowVersion = 0 UNION ALL SELECT 'JualHead', id FROM JualHead WHERE rowVersion = 0") {
                // Pairs a table name with an id for every version-zero row in JualDetail and
                // JualHead, deleted rows included. The table name is later placed directly into
                // the UPDATE text.
                it.getText(0) to it.getText(1)
            }
            val diskon = c.selisihDiskon()
            val n = stempel.size + diskon.size
            val versi = if (apply && n > 0) versiBlok(db, n) else 0L
            if (versi > 0L) {
                // Row i gets versi + i. For example, with versi 1000, three stamped rows and two
                // notes, the stamps take 1000–1002 and the discount rewrites take 1003–1004. The
                // rowVersion = 0 condition leaves a row alone if it already has a version.
                stempel.forEachIndexed { i, (tabel, id) -> c.jalankan("UPDATE $tabel SET rowVersion = ? WHERE id = ? AND rowVersion = 0", versi + i, id) }
                // The head discount is set to the line sum. MAX means the new version is never
                // lower than the head's current version plus one.
                diskon.forEachIndexed { i, d ->
                    c.jalankan("UPDATE JualHead SET discount = ?, rowVersion = MAX(?, rowVersion + 1) WHERE id = ?", d.diskonRincian, versi + stempel.size + i, d.id)
                }
            }
            val rupiah = bulat2(diskon.sumOf { kotlin.math.abs(it.beda) })
            Hasil(
                apply, stempel.size, diskon.size, rupiah, versi,
                (if (apply) "Distempel ${stempel.size} baris, diskon dirapikan ${diskon.size} nota" else "Pratinjau: ${stempel.size} baris perlu distempel, ${diskon.size} nota diskon perlu dirapikan") +
                    " (Rp ${"%.0f".format(rupiah)})",
                sebelum, sebelum,
            )
        }
        // A preview uses a reader connection, so versi stays 0 and nothing is written.
        val h = if (apply) db.transaksiTulis(kerja) else db.useReaderConnection { kerja(it) }
        // The after summary is re-read only when writes happened; otherwise sesudah stays equal to
        // sebelum.
        return if (h.versiDasar > 0L) h.copy(sesudah = audit(db)) else h
    }
}

/** Hasil normalisasi metode bayar nota jual lama. */
data class NormalisasiMetodeBayar(
    val notaDiperiksa: Int,
    val notaSalahMetode: Int,
    val notaBankTerisiPadahalTunai: Int,
    val nilaiNotaSalahMetode: Double,
    /** Label lama → jumlah nota salah label. */
    val perMetodeLama: Map<String, Int>,
    val bankDikosongkan: Int,
)

/**
 * Normalkan metode bayar nota jual aktif ke kunci baku ([MetodeBayarNota.bolehDisimpan]: huruf kecil,
 * kosong = tunai, metode kartu tanpa nominal non tunai = tunai) dan kosongkan akun bank yang tidak
 * berlaku ([akunBankNota]). Tanpa [terapkan] hanya menghitung.
 */
suspend fun KeikoDatabase.normalkanMetodeBayarNotaLama(terapkan: Boolean): NormalisasiMetodeBayar {
    data class Nota(val id: String, val metode: String?, val bank: String?, val nonTunai: Double, val total: Double, val rowVersion: Long)
    val db = this
    val kerja: suspend (PooledConnection) -> NormalisasiMetodeBayar = { c ->
        val nota = c.daftar("SELECT id, metodeBayar, bank, IFNULL(nonTunai, 0), total, rowVersion FROM JualHead WHERE isDeleted = 0") {
            // Null metodeBayar and bank stay null instead of being read as text, so the
            // comparisons below can tell null from an empty value.
            Nota(it.getText(0), if (it.isNull(1)) null else it.getText(1), if (it.isNull(2)) null else it.getText(2),
                it.getDouble(3), it.getDouble(4), it.getLong(5))
        }
        val perLabel = HashMap<String, Int>()
        var salah = 0; var bankSalah = 0; var nilai = 0.0
        for (n in nota) {
            // The canonical method is derived from the stored label and the non-cash amount.
            val metode = MetodeBayarNota.bolehDisimpan(n.metode, n.nonTunai)
            // A null or blank bank is kept as it is. Otherwise akunBankNota decides, from the
            // canonical method and the non-cash amount, which bank value remains.
            val bank = if (n.bank.isNullOrBlank()) n.bank else akunBankNota(metode, n.bank, n.nonTunai)
            // Any difference counts as a wrong method, including case alone or null versus a
            // canonical key.
            val metodeSalah = metode != n.metode
            if (metodeSalah) {
                // nilai sums the totals of notes with a wrong method, rounded by bulat2 at the
                // end.
                salah++; nilai += n.total
                // Counted under the old label, with null grouped as (kosong); the map is returned
                // sorted by label.
                perLabel.merge(n.metode ?: "(kosong)", 1, Int::plus)
            }
            if (bank != n.bank) bankSalah++
            if (terapkan && (metodeSalah || bank != n.bank)) {
                // Only notes needing a change are written, and both fields are written together
                // even if only one changed. The version comes from versiSesudah of the note's
                // rowVersion.
                c.jalankan("UPDATE JualHead SET metodeBayar = ?, bank = ?, rowVersion = ? WHERE id = ?", metode, bank, db.versiSesudah(n.rowVersion), n.id)
            }
        }
        NormalisasiMetodeBayar(nota.size, salah, bankSalah, bulat2(nilai), perLabel.toSortedMap(), if (terapkan) bankSalah else 0)
    }
    /**
     * When only counting, bankDikosongkan is reported as 0 and the reader connection keeps the run
     * read-only.
     */
    return if (terapkan) transaksiTulis(kerja) else useReaderConnection { kerja(it) }
}
