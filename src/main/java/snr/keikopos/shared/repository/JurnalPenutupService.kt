/*
 * Generates the year-end closing journal. It refuses when the journal already exists or the year
 * has not ended, then finds the retained-earnings account. Balances are taken as of 31 December,
 * and each non-zero profit-and-loss balance gets an offsetting line. The net of those lines goes
 * to retained earnings, and the head and lines are written in one immediate transaction.
 */
package snr.keikopos.shared.repository

import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import java.time.LocalDate

/**
 * Year-end closing journal "JPN-{tahun}": brings every profit-and-loss account (isIncomeStatement
 * = 1) to zero at 31 December and books the difference to retained earnings, the account of the
 * LABA_DITAHAN function or else the live account named "Laba Ditahan".
 */
class JurnalPenutupService(private val db: KeikoDatabase) {
    /**
     * One repository is used both to compute balances and to write the journal.
     */
    private val jurnalRepo = LocalJurnalRepository(db.jurnalHeadDao(), db.jurnalDetailDao())

    /** Writes the closing journal of [tahun] and returns its number; fails when it cannot be made. */
    suspend fun generate(tahun: Int): String {
        val noJurnal = "JPN-$tahun"
        // The check passes when no head with this number exists, or when the existing head is
        // tombstoned, so a deleted closing can be made again.
        check(db.jurnalHeadDao().selectHeadByNoTrx(noJurnal)?.isDeleted != 0) { "Jurnal penutup $noJurnal sudah ada." }
        // The year must be strictly earlier than the current calendar year.
        check(tahun < LocalDate.now().year) { "Tahun $tahun belum selesai. Jurnal penutup hanya untuk tahun yang sudah lewat." }
        val akun = db.akunDao().selectAllList()
        // The mapped account wins. The name search only considers live accounts and takes the
        // first name containing the phrase.
        val kodeLabaDitahan = db.connectedAccountDao().selectByFunctionCode("LABA_DITAHAN")?.kodeAkun
            ?: akun.firstOrNull { it.isDeleted == 0 && it.nama.contains("laba ditahan", ignoreCase = true) }?.kodeAkun
            ?: error("Akun Laba Ditahan belum ada: petakan fungsi LABA_DITAHAN di Connected Account.")
        val saldo = SaldoAkunRepository(db, jurnalRepo).saldoPerAkun("$tahun-12-31")
        val baris = mutableListOf<JurnalDetailEntity>()
        // Each line's number is the current line count plus one, so line ids run "JPN-<tahun>-1",
        // "-2" and so on. A positive argument becomes a debit and a negative one a credit.
        fun tambah(kode: String, nama: String, kreditPositif: Double) {
            baris += JurnalDetailEntity(
                "$noJurnal-${baris.size + 1}", noJurnal, baris.size + 1, kode, nama,
                debet = maxOf(kreditPositif, 0.0), kredit = maxOf(-kreditPositif, 0.0), keterangan = "Penutup $tahun",
            )
        }
        for (a in akun.filter { it.isIncomeStatement == 1 }) {
            val s = saldo[a.kodeAkun] ?: 0.0
            // Balances below 0.005 are skipped. The sign is flipped for normal-debit accounts.
            // Example: an expense balance of 500 becomes a credit of 500, and an income balance of
            // 800 becomes a debit of 800.
            if (kotlin.math.abs(s) >= 0.005) tambah(a.kodeAkun, a.nama, if (a.normalDebet) -s else s)
        }
        // The year must have at least one profit-and-loss balance, so an empty journal is never
        // written.
        check(baris.isNotEmpty()) { "Tidak ada saldo pendapatan atau biaya tahun $tahun." }
        // In the example, laba = 800 − 500 = 300, and the next line credits 300 to retained
        // earnings. That makes debits and credits both 800.
        val laba = baris.sumOf { it.debet - it.kredit }
        tambah(kodeLabaDitahan, akun.firstOrNull { it.kodeAkun == kodeLabaDitahan }?.nama ?: "Laba Ditahan", -laba)
        // The head total is the debit sum, taken after the balancing line has been added.
        val head = JurnalHeadEntity(
            noJurnal, noJurnal, "$tahun-12-31 23:59:59", JENIS_JURNAL_PENUTUP, baris.sumOf { it.debet },
            "Jurnal penutup tahun $tahun", "JurnalPenutup", tahun.toString(), isAuto = 1, userId = "BO",
        )
        // The head and all lines are written in one immediate transaction, so a failure leaves
        // neither behind.
        db.useWriterConnection { tx -> tx.immediateTransaction { jurnalRepo.tulis(head, baris) } }
        return noJurnal
    }
}
