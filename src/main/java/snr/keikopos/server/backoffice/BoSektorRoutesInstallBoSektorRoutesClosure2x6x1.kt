/*
 * Suspend callable that marks one recipe head live under a given row version and sync flag, then
 * does the same for that recipe's soft-deleted detail rows.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ResepHeadEntity

internal class BoSektorRoutesInstallBoSektorRoutesClosure2x6x1(
    private val db: KeikoDatabase,
    private val resep: ResepHeadEntity,
    private val version: Long,
    private val sync: Int
) : suspend () -> Unit {

    // Stores the recipe head, then restores its deleted detail rows under the same version.
    override suspend fun invoke() {
        db.resepHeadDao().upsert(
            resep.copy(
                rowVersion = version,
                isDeleted = 0,
                isSynced = sync
            )
        )

        // Rows from selectAfter(0L) are narrowed in memory to this recipe number with isDeleted ==
        // 1, so detail rows that are already live are left untouched.
        val details = db.resepDetailDao().selectAfter(0L)
            .filter { it.noResep == resep.noResep && it.isDeleted == 1 }

        details.forEach {
            db.resepDetailDao().upsert(
                it.copy(
                    rowVersion = version,
                    isDeleted = 0,
                    isSynced = sync
                )
            )
        }
    }
}
