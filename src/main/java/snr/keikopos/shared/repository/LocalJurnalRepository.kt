/*
 * Keeps the journal tables of one tenant database: the reports read debet and kredit sums per
 * account from it, and journals are written here as one versioned unit. A write goes through
 * tulis, which reads the stored head, picks a version with versiTulisJurnal that is above every
 * stored version, voids the old lines under that version, and then upserts the head and the new
 * lines under it, so every row of one write shares a version. bolehTerapkanJurnal is the matching
 * check for a pushed journal. Reports build their date bounds as text with tanggalJurnal, in UTC.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.dao.MutasiAkun
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** jenisTrx of the year-end closing journal; the profit and loss reports leave it out. */
const val JENIS_JURNAL_PENUTUP = "Jurnal Penutup"

/**
 * A pushed journal is applied only when its version is not older than the stored one (or none is
 * stored).
 */
fun bolehTerapkanJurnal(incomingRowVersion: Long, existingRowVersion: Long?): Boolean =
    existingRowVersion == null || incomingRowVersion >= existingRowVersion

/**
 * Version for a journal write: now, but above the journal's old version and above every version in
 * the journal tables, so that a device pulling after its last seen version gets the write.
 */
fun versiTulisJurnal(rowVersiLama: Long, maxVersiHead: Long?, maxVersiDetail: Long?): Long =
    maxOf(System.currentTimeMillis(), rowVersiLama + 1, (maxVersiHead ?: 0L) + 1, (maxVersiDetail ?: 0L) + 1)

/** Journal time "yyyy-MM-dd HH:mm:ss" of epoch millis, read as UTC (as the report routes build them). */
internal fun tanggalJurnal(ms: Long): String =
    Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/** The journals of one tenant database, as the account reports read and write them. */
class LocalJurnalRepository(
    private val jurnalHeadDao: JurnalHeadDao,
    private val jurnalDetailDao: JurnalDetailDao,
) {
    /**
     * Debet and kredit per account of the live journals dated from [dari] to [sampai] (an empty
     * [dari] means from the start), without the closing journals when [tanpaPenutup].
     */
    suspend fun mutasiPerAkun(dari: String, sampai: String, tanpaPenutup: Boolean = false): Map<String, MutasiAkun> =
        jurnalDetailDao.sumMutasiPerAkun(dari, sampai, if (tanpaPenutup) JENIS_JURNAL_PENUTUP else "")
            .associateBy { it.kodeAkun }

    /** Debet and kredit per month and account of the year, without the closing journals. */
    suspend fun mutasiBulanan(tahun: Int): List<MutasiAkun> =
        jurnalDetailDao.sumMutasiBulanan(tahun.toString(), JENIS_JURNAL_PENUTUP)

    /** Live lines of the live journals dated from [dari] to [sampai]. */
    suspend fun barisPeriode(dari: String, sampai: String): List<JurnalDetailEntity> =
        jurnalDetailDao.selectPeriode(dari, sampai)

    /**
     * Writes [head] with [details] under one new version, voiding the journal's earlier lines;
     * returns that version. Call it inside a write transaction.
     */
    suspend fun tulis(head: JurnalHeadEntity, details: List<JurnalDetailEntity>): Long {
        // A journal that is not stored yet has no head, so its old version counts as 0 in the next
        // step.
        val lama = jurnalHeadDao.selectHeadById(head.id)
        // Example: now is 1000, the old version is 1500, the highest head version is 1800 and the
        // highest detail version is 1200; the new version is then max(1000, 1501, 1801, 1201) =
        // 1801.
        val versi = versiTulisJurnal(lama?.rowVersion ?: 0L, jurnalHeadDao.getMaxRowVersion(), jurnalDetailDao.getMaxRowVersion())
        // The old lines are voided before the upserts, so a line left out of details stays voided
        // under the new version. Lines still in the list are written again by the upsert below.
        jurnalDetailDao.tombstoneDetailsByHeadId(head.id, versi)
        jurnalHeadDao.upsertHead(head.copy(rowVersion = versi))
        // Each line is tied to head.id whatever headId it carried, and it gets the same version as
        // the head.
        jurnalDetailDao.upsertDetails(details.map { it.copy(headId = head.id, rowVersion = versi) })
        return versi
    }
}
