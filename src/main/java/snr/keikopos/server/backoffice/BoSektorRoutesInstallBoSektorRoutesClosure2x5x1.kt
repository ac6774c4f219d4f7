package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ResepHeadEntity

/**
 * Simpan header resep di SQLite POS dengan versi, isDeleted = 1 dan isSynced yang diberikan,
 * lalu terapkan nilai yang sama ke detail aktif (isDeleted = 0) dengan `noResep` yang sama.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure2x5x1(
    private val db: KeikoDatabase,
    private val r: ResepHeadEntity,
    private val versi: Long,
    private val isSynced: Int
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Header is stored soft-deleted, not removed, so the new versi and isSynced can still
        // propagate.
        db.resepHeadDao().upsert(r.copy(rowVersion = versi, isDeleted = 1, isSynced = isSynced))
        // Reads every detail row with selectAfter(0L) and filters in memory; only active details
        // of this noResep get the header's versi, isDeleted = 1 and isSynced.
        db.resepDetailDao().selectAfter(0L)
            .filter { it.noResep == r.noResep && it.isDeleted == 0 }
            .forEach { db.resepDetailDao().upsert(it.copy(rowVersion = versi, isDeleted = 1, isSynced = isSynced)) }
    }
}
