package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JualOrderHeadEntity

/**
 * Tandai sebuah sales order terhapus (soft delete) — header + semua detailnya diberi
 * versi waktu sekarang. Tidak ada efek samping ke stok.
 */
internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x17x1(
    private val db: KeikoDatabase,
    private val head: JualOrderHeadEntity,
    private val req: BoPenjualanSoHapusRequest,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // One timestamp covers the header and every detail, so the whole order shares a single
        // versi.
        val now = System.currentTimeMillis()

        db.jualOrderHeadDao().upsert(head.copy(rowVersion = now, isDeleted = 1, syncedMasukHost = 0))
        // Only details that already exist for this noOrder are marked; each one is upserted
        // separately.
        db.jualOrderDetailDao().selectByOrder(req.noOrder).forEach { d ->
            db.jualOrderDetailDao().upsert(d.copy(rowVersion = now, isDeleted = 1, syncedMasukHost = 0))
        }
    }
}
