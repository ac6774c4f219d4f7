package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase

/**
 * Restores the journal head and its detail rows inside a write transaction.
 * Returns an error message, or null on success.
 */
internal class BoJurnalUmumRoutesInstallBoJurnalUmumRoutesHasilClosure1x6x1(
    private val db: KeikoDatabase,
    private val noTrx: String
) : suspend () -> String? {
    override suspend fun invoke(): String? {
        val head = db.jurnalHeadDao().selectHeadByNoTrx(noTrx)
            ?: return "Jurnal $noTrx tidak ditemukan"
        if (head.isDeleted == 0) {
            return "Jurnal $noTrx tidak sedang dihapus"
        }
        // The new version is never below rowVersion + 1, even if the clock lags: rowVersion 5000
        // with clock 4000 gives 5001.
        val versi = maxOf(System.currentTimeMillis(), head.rowVersion + 1)
        // Detail rows and head get the same version within one transaction.
        db.jurnalDetailDao().restoreDetailsByHeadId(head.id, versi)
        db.jurnalHeadDao().restoreHead(head.id, versi)
        return null
    }
}
