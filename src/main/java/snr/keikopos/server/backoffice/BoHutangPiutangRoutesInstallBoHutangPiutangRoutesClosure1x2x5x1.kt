package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.applyHutangDeleteWithTriggers
import snr.keikopos.db.entities.HutangEntity
import snr.keikopos.server.RegistryService

/**
 * Replikasi hapus hutang dari backoffice ([applyHutangDeleteWithTriggers]): item ditandai
 * sebagai tombstone dengan versi baru lalu dihapus beserta trigger-nya.
 */
class BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x2x5x1(
    private val email: String,
    private val item: HutangEntity,
    private val versi: Long,
    private val db: KeikoDatabase
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The synced flag is read per call from the registry for this email.
        val syncedFlag = RegistryService.isSyncedMasukHost(email)
        // The tombstone keeps every field of the item and only takes the new version, deleted = 1
        // and the sync flag, so the delete replicates as a versioned row.
        val tombstone = item.copy(rowVersion = versi, isDeleted = 1, isSynced = syncedFlag)
        applyHutangDeleteWithTriggers(listOf(tombstone), db.hutangDao(), db.supplierDao(), db.beliDao())
    }
}
