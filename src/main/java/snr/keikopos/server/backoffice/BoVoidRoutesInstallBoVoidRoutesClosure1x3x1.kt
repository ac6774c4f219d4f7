package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.revertStockForBeliVoid
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.shared.saldo.UangMukaSupplierLedgerHelper

// ─── Revert (Void) Beli ───────────────────────────────────────────────────────
// Yang dibalik: versi head, detail yang masih hidup beserta stok cabang dan
// batch varian, unit beli di-tombstone, uang muka supplier, saldo supplier.
internal class BoVoidRoutesInstallBoVoidRoutesClosure1x3x1(
    private val db: KeikoDatabase,
    private val head: BeliHeadEntity,
    private val isSyncedHost: Int,
    private val noTrx: String,
    private val req: BoVoidRequest,
) : suspend () -> Unit {

    override suspend fun invoke() {
        val currentTs = System.currentTimeMillis()
        // (1) Naikkan versi head dan tandai dirty.
        db.beliDao().upsertHead(
            head.copy(rowVersion = maxOf(currentTs, head.rowVersion + 1), isDeleted = 1, isSynced = isSyncedHost),
        )

        // (2) Detail yang belum dihapus: naikkan versi, lalu balikkan stok.
        val details = db.beliDao().selectDetailsByNoTrx(noTrx).filter { it.isDeleted == 0 }
        // If every detail is already deleted, nothing is upserted and no stock or variant batch is
        // reverted.
        if (details.isNotEmpty()) {
            db.beliDao().upsertDetails(
                details.map { d -> d.copy(rowVersion = maxOf(currentTs, d.rowVersion + 1), isDeleted = 1, isSynced = isSyncedHost) },
            )
            // Runs after the detail upsert and only on the filtered details, so rows deleted
            // earlier are not reverted twice.
            revertStockForBeliVoid(details, db.stockDao())
            // (3) Pulihkan batch varian.
            kembalikanStokVarianBatchBeli(db, details)
        }

        // (4) Tombstone UnitBeli.
        tombstoneUnitBeli(db, noTrx, head.noDo)

        // (5) Pulihkan uang muka supplier; kegagalan hanya dicatat.
        try {
            // A new timestamp is taken here, so the ledger time can be later than currentTs.
            UangMukaSupplierLedgerHelper.revertUangMukaForBeliVoid(
                noTrx = noTrx,
                dao = db.uangMukaSupplierDao(),
                currentTs = System.currentTimeMillis(),
            )
        } catch (e: Exception) {
            // The void goes on after this failure and the supplier balance is still updated.
            println("Beli hapus: gagal memulihkan UangMukaSupplier: ${e.message}")
        }

        perbaruiSaldoSupplier(db, req.email, head.supplier)
    }
}
