/*
 * Runs one opname save step. It upserts the entry through upsertStockOpnamesWithTriggers with an
 * empty second list, then applies the counted quantity to the entry's variant, unit and batch at
 * the given location.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.StockDao
import snr.keikopos.db.dao.upsertStockOpnamesWithTriggers
import snr.keikopos.db.entities.StockOpnameEntity

/** Saves one opname entry with its triggers, then applies the counted stock to the variant/unit/batch. */
internal class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x1x3x1(
    private val entity: StockOpnameEntity,
    private val tenantDb: KeikoDatabase,
    private val stockDao: StockDao,
    private val kodeBarang: String,
    private val lokasi: String,
    private val req: BoOpnameSaveRequest
) : suspend () -> Unit {

    override suspend fun invoke() {
        upsertStockOpnamesWithTriggers(
            listOf(entity),
            emptyList(),
            tenantDb.stockOpnameDao(),
            stockDao
        )
        // The entry's own count wins: sekarang 12 gives 12.0, and a null sekarang falls back to
        // the request's stokFisik.
        val stok = entity.sekarang?.toDouble() ?: req.stokFisik
        // This runs after the upsert, so if the upsert throws, no stock is applied.
        terapkanStokVarianUnitBatchOpname(
            tenantDb, kodeBarang, lokasi,
            entity.varianId, entity.unitId, entity.noBatch, stok
        )
    }
}
