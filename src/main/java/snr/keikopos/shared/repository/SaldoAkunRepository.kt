/*
 * Computes each account's balance as its opening balance plus the summed live journal movements,
 * turned to the account's normal side, and closes or reopens accounting months. saldoPerAkun is
 * the core: the reports and tutupBuku both use it. tutupBuku writes one SaldoAkun row per account
 * and the period status inside one immediate transaction. bukaBuku voids those rows and clears the
 * flag, also in one transaction.
 */
package snr.keikopos.shared.repository

import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.PeriodStatusEntity
import snr.keikopos.db.entities.SaldoAkunEntity
import java.time.YearMonth

/** Normal side of an account is debet when its normalPost starts with "D" ("Debet", "D"). */
internal val AkunEntity.normalDebet: Boolean get() = normalPost.trim().startsWith("D", ignoreCase = true)

/**
 * Account balances (opening balance plus the live journal lines, on the account's normal side)
 * and the closing of accounting months.
 */
class SaldoAkunRepository(
    private val db: KeikoDatabase,
    private val jurnalRepo: LocalJurnalRepository = LocalJurnalRepository(db.jurnalHeadDao(), db.jurnalDetailDao()),
) {
    /** Balance per account code up to [sampai] ("yyyy-MM-dd[ HH:mm:ss]"), every account with a balance or a row. */
    suspend fun saldoPerAkun(sampai: String): Map<String, Double> {
        // An empty start means every journal up to sampai, closing journals included.
        val mutasi = jurnalRepo.mutasiPerAkun("", sampai)
        val akun = db.akunDao().selectAllList().associateBy { it.kodeAkun }
        // Uses the union of codes: an account with no movement keeps its saldoAwal, and a journal
        // code with no account row gets the raw debet minus kredit.
        return (akun.keys + mutasi.keys).associateWith { kode ->
            val m = mutasi[kode]
            val debetMinusKredit = (m?.debet ?: 0.0) - (m?.kredit ?: 0.0)
            // Example: an account with normal kredit, saldoAwal 100, debet 30 and kredit 80 gives
            // 100 - (30 - 80) = 150.
            val a = akun[kode]
            (a?.saldoAwal ?: 0.0) + if (a == null || a.normalDebet) debetMinusKredit else -debetMinusKredit
        }
    }

    /** Balance of [kodeAkun] up to and including the time [sampaiMs]. */
    suspend fun getSaldoSampaiTanggal(kodeAkun: String, sampaiMs: Long): Double =
        saldoPerAkun(tanggalJurnal(sampaiMs))[kodeAkun] ?: 0.0

    /** (bulan, tahun) of the latest closed month, or null. */
    suspend fun getLastClosedPeriod(): Pair<Int, Int>? =
        db.periodStatusDao().selectLastClosed()?.let { it.bulan to it.tahun }

    // A month with no status row counts as open.
    suspend fun isPeriodClosed(bulan: Int, tahun: Int): Boolean =
        db.periodStatusDao().selectByPeriode(bulan, tahun)?.isClosed == 1

    /**
     * Closes [bulan]/[tahun]: writes every account's balance at the month's end to SaldoAkun and
     * marks the month closed at [waktu], in one write transaction.
     */
    suspend fun tutupBuku(bulan: Int, tahun: Int, waktu: Long) {
        // End-of-month date as "yyyy-MM-dd". Example: February 2024 gives "2024-02-29".
        val akhir = YearMonth.of(tahun, bulan).atEndOfMonth().toString()
        db.useWriterConnection { tx ->
            tx.immediateTransaction {
                // The id is "kode-tahun-MM", for example "1101-2024-03". Closing the same month
                // again gives the same ids, so the upsert replaces the rows.
                val saldo = saldoPerAkun(akhir).map { (kode, nilai) ->
                    SaldoAkunEntity("$kode-$tahun-${bulan.toString().padStart(2, '0')}", kode, bulan, tahun, nilai, waktu)
                }
                db.saldoAkunDao().upsertBatch(saldo)
                db.periodStatusDao().upsert(PeriodStatusEntity(bulan, tahun, isClosed = 1, tglTutup = waktu))
            }
        }
    }

    /** Reopens [bulan]/[tahun]: the month is no longer closed and its SaldoAkun rows are voided. */
    suspend fun bukaBuku(bulan: Int, tahun: Int) {
        db.useWriterConnection { tx ->
            tx.immediateTransaction {
                // The rows of the month are voided under the current time, in the same transaction
                // that clears the closed flag.
                db.saldoAkunDao().tombstonePeriode(bulan, tahun, System.currentTimeMillis())
                db.periodStatusDao().upsert(PeriodStatusEntity(bulan, tahun, isClosed = 0, tglTutup = null))
            }
        }
    }
}
