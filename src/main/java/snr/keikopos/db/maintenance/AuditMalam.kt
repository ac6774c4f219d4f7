/*
 * Runs the nightly audit of one tenant database and returns one finding per category. Stock,
 * customer and supplier balances, and customer points are each compared with values rebuilt from
 * their ledgers. The mismatches are collected as Beda rows and passed to the local periksa helper,
 * which records the finding and, when its correction flag is on, writes the ledger values back in
 * one write transaction. Sales-note integrity comes from AuditNota.audit and is only reported.
 * Every category with deviations is logged against the email only after all categories are
 * gathered.
 */
package snr.keikopos.db.maintenance

import androidx.room.useReaderConnection
import kotlin.math.abs
import org.slf4j.LoggerFactory
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.shared.bulat2
import snr.keikopos.shared.point.PointPelanggan

/** Satu kategori temuan audit malam. */
data class TemuanAudit(
    val kategori: String,
    val menyimpang: Int,
    val diperbaiki: Boolean,
    val totalSelisih: Double,
    val contoh: List<String>,
)

/**
 * Findings appear in checking order: stok, one saldo entry per PihakSaldoNota entry, point, then
 * nota.
 */
data class AuditMalam(val temuan: List<TemuanAudit>)

private val logAudit = LoggerFactory.getLogger("snr.keikopos.db.maintenance.AuditMalam")

/** Kolom turunan baris [id] ([kode]) bernilai [lama], menurut ledger [baru]. */
private class Beda(val id: String, val kode: String, val lama: Double, val baru: Double, val rowVersion: Long)

/**
 * Audit malam satu tenant: kolom turunan lawan ledgernya — stok barang tanpa varian lawan buku
 * dokumen, saldo pelanggan/supplier lawan nota, point lawan point awal + ledger nota — serta
 * integritas nota ([AuditNota]). Saldo dan point dikoreksi bila [koreksiSaldo], stok bila
 * [koreksiStok]; temuan nota hanya dilaporkan. Temuan yang menyimpang dicatat ke log atas [email].
 */
suspend fun auditMalam(db: KeikoDatabase, email: String, koreksiSaldo: Boolean, koreksiStok: Boolean): AuditMalam {
    val temuan = mutableListOf<TemuanAudit>()
    /** Catat temuan [kategori]; bila [koreksi], tulis nilai ledger lewat [sql] (?1 nilai, ?2 versi, ?3 id). */
    suspend fun periksa(kategori: String, beda: List<Beda>, koreksi: Boolean, sql: String) {
        // Writes happen only when correction is requested and something differs. For each row, ?1
        // is bound to the ledger value, ?2 to versiSesudah of the old rowVersion, and ?3 to the
        // id, all inside a single transaction.
        if (koreksi && beda.isNotEmpty()) db.transaksiTulis { c -> beda.forEach { c.jalankan(sql, it.baru, db.versiSesudah(it.rowVersion), it.id) } }
        // Keeps the count, whether it was corrected, the bulat2-rounded sum of absolute
        // differences, and up to five samples such as "A1|L1 12.00→10.00".
        temuan += TemuanAudit(
            kategori, beda.size, koreksi && beda.isNotEmpty(), bulat2(beda.sumOf { abs(it.lama - it.baru) }),
            beda.take(5).map { "${it.kode} ${"%.2f".format(it.lama)}→${"%.2f".format(it.baru)}" },
        )
    }

    /**
     * A null result becomes an empty map; then no Stock row finds a book value and the stock
     * finding is empty.
     */
    val buku = bacaStokBukuPerLokasi(db).orEmpty()
    /**
     * Keys with more than one active Stock row are dropped, so only a single row per item and
     * location is compared. A row stays only when a book value exists and differs by more than
     * TOLERANSI_STOK.
     */
    val stok = db.baca("SELECT id, kode, lokasi, stok, rowVersion FROM Stock WHERE isDeleted = 0") {
        // The key is kode|lokasiBaku(lokasi) so it matches the book map; the ledger value is
        // filled in after filtering.
        Beda(it.getText(0), "${it.getText(1)}|${lokasiBaku(it.getText(2))}", it.getDouble(3), 0.0, it.getLong(4))
    }.groupBy { it.kode }.values.filter { it.size == 1 }.map { it.single() }
        .mapNotNull { b -> buku[b.kode]?.takeIf { abs(it - b.lama) > TOLERANSI_STOK }?.let { Beda(b.id, b.kode, b.lama, it, b.rowVersion) } }
    /**
     * The stock correction also recomputes stokVal from hpp and writes the new version into
     * tanggalUpdate as well.
     */
    periksa("stok", stok, koreksiStok, "UPDATE Stock SET stok = ?1, stokVal = ?1 * hpp, rowVersion = ?2, tanggalUpdate = ?2 WHERE id = ?3")

    /**
     * There is one saldo finding per party kind. saldoPihak(p, null) runs on a reader connection,
     * and only rows flagged beda are kept, with the current saldo compared against its target.
     */
    for (p in PihakSaldoNota.entries) {
        val beda = db.useReaderConnection { c -> c.saldoPihak(p, null) }.filter { it.beda }
            .map { Beda(it.id, it.kode, it.saldo, it.target, it.rowVersion) }
        periksa("saldo${p.label}", beda, koreksiSaldo, "UPDATE ${p.tabel} SET saldo = ?1, rowVersion = ?2 WHERE id = ?3")
    }

    /**
     * Expected points are pointTurunan of pointAwal and the net pointGet minus pointPay over the
     * customer's active sales notes. Customers without pointAwal are skipped, and a null current
     * point reads as 0.
     */
    val point = db.baca(
        "SELECT c.id, c.kode, IFNULL(c.point, 0), c.pointAwal, IFNULL((SELECT SUM(IFNULL(j.pointGet, 0) - IFNULL(j.pointPay, 0)) " +
            "FROM JualHead j WHERE j.customer = c.kode AND j.isDeleted = 0), 0), c.rowVersion FROM Customer c " +
            "WHERE c.isDeleted = 0 AND c.pointAwal IS NOT NULL"
    ) { Beda(it.getText(0), it.getText(1), it.getDouble(2), PointPelanggan.pointTurunan(it.getDouble(3), it.getDouble(4)), it.getLong(5)) }
        .filter { abs(it.lama - it.baru) > TOLERANSI_STOK }
    /**
     * Points are corrected under the balance flag, koreksiSaldo, not the stock flag.
     */
    periksa("point", point, koreksiSaldo, "UPDATE Customer SET point = ?1, rowVersion = ?2 WHERE id = ?3")

    /**
     * The nota count sums five counters and leaves out the version-zero counts. The rupiah figure
     * is the discount mismatch, and the samples are the discount sample note numbers; nothing here
     * is corrected.
     */
    val nota = AuditNota.audit(db)
    temuan += TemuanAudit(
        "nota", nota.selisihDiskon + nota.rincianHilangKosong + nota.nomorKembar + nota.kepalaBedaHari + nota.voidDenganRincianHidup,
        false, nota.selisihDiskonRupiah, nota.contohSelisihDiskon.map { it.noTrx },
    )

    /**
     * Only categories with at least one deviation are logged, marked dikoreksi or laporan.
     */
    temuan.filter { it.menyimpang > 0 }.forEach {
        logAudit.info("[AuditMalam] {}: {}={} ({}) |selisih|={}", email, it.kategori, it.menyimpang, if (it.diperbaiki) "dikoreksi" else "laporan", it.totalSelisih)
    }
    return AuditMalam(temuan)
}
