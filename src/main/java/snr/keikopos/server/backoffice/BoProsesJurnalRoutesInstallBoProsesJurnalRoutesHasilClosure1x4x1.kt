package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase

/**
 * Loop per-tanggal: batalkan jurnal auto untuk setiap hari dalam [hariList].
 * Proses hapus detail dulu, lalu head.
 */
internal class BoProsesJurnalRoutesInstallBoProsesJurnalRoutesHasilClosure1x4x1(
    private val hariList: List<String>,
    private val db: KeikoDatabase
) : suspend () -> Pair<Int, List<String>> {
    override suspend fun invoke(): Pair<Int, List<String>> {
        var totalDibatalkan = 0
        val gagalHari = mutableListOf<String>()
        hariList.forEach { tgl ->
            try {
                // Version berbasis waktu, tetapi selalu lebih besar dari
                // row version tertinggi yang sudah ada di jurnal head.
                val now = System.currentTimeMillis()
                val maxVersion = db.jurnalHeadDao().getMaxRowVersion()
                // Take the larger of the clock and max+1, so the version is above every existing
                // head row even if the clock lags. Example: now=1000 with max=1500 gives 1501.
                val version = maxOf(now, (maxVersion ?: 0L) + 1L)
                // Details are deleted before their heads.
                db.jurnalDetailDao().deleteAutoDetailsBySourceDate(tgl, version)
                val dibatalkan = db.jurnalHeadDao().deleteAutoBySourceDate(tgl, version)
                totalDibatalkan += dibatalkan
            } catch (e: Exception) {
                // A failing day is recorded as "tgl: message" and the loop continues, so earlier
                // days' deletions are kept.
                gagalHari.add("$tgl: ${e.message}")
            }
        }
        return Pair(totalDibatalkan, gagalHari)
    }
}
