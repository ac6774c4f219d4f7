/*
 * Marks an order COMPLETED without any journal or stock step: a copy of spk with the given versi,
 * isSynced and current sector is upserted, and null is returned.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ProductionOrderEntity

/**
 * Tandai SPK COMPLETED dan simpan.
 */
internal class BoSektorRoutesInstallBoSektorRoutesPesanClosure3x9x2(
    private val db: KeikoDatabase,
    private val spk: ProductionOrderEntity,
    private val versi: Long,
    private val isSynced: Int,
) : suspend () -> String? {

    override suspend fun invoke(): String? {
        db.productionOrderDao().upsert(
            spk.copy(
                status = "COMPLETED",
                sector = sektorSekarang(),
                versi = versi,
                isSynced = isSynced
            )
        )
        // Null is always returned; upsert failures propagate to the caller.
        return null
    }
}
