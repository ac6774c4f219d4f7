/*
 * Runs as a suspend callback that saves one stock opname entry with a new row version, marks it
 * dirty, takes its sync flag from the registry for the email, then passes its item code, mapped
 * location, variant, unit, batch and sebelum value to terapkanStokVarianUnitBatchOpname.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.upsertStockOpnamesWithTriggers
import snr.keikopos.db.entities.StockOpnameEntity
import snr.keikopos.server.RegistryService

internal class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x1x4x1(
    private val email: String,
    private val entity: StockOpnameEntity,
    private val versi: Long,
    private val tenantDb: KeikoDatabase,
) : suspend () -> Unit {
    override suspend fun invoke() {
        upsertStockOpnamesWithTriggers(
            emptyList(),
            listOf(
                entity.copy(
                    rowVersion = versi,
                    dirty = true,
                    synced = RegistryService.isSyncedMasukHost(email),
                )
            ),
            tenantDb.stockOpnameDao(),
            tenantDb.stockDao(),
        )
        // Runs only after the upsert finishes, and a null sebelum is passed as 0.0.
        terapkanStokVarianUnitBatchOpname(
            tenantDb,
            entity.kodeBarang,
            lokasiStok(entity.lokasi),
            entity.varianId,
            entity.unitId,
            entity.noBatch,
            entity.sebelum ?: 0.0,
        )
    }
}
