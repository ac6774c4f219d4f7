/*
 * Records material shipments for one production order as a suspending closure that returns an
 * error message, or null on success. Each input item is matched to a stored material row, and rows
 * not yet shipped get a shipped quantity, either from sending their unit or from the manual
 * quantity with a direct stock deduction. A shared atomic flag records whether any row shipped.
 * Only then is the order's invoice value recomputed and the order saved.
 */
package snr.keikopos.server.backoffice

import java.util.concurrent.atomic.AtomicReference
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.ProductionUnitSync
import snr.keikopos.db.entities.ProductionOrderEntity

/**
 * Daftarkan pengiriman bahan untuk satu SPK, opsional kirim unit.
 * Baris tanpa unit mengurangi stok bahan; nilai nota SPK dihitung ulang.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure3x18x1(
    private val db: KeikoDatabase,
    private val items: List<BoSektorSpkBahanInput>,
    private val noSpk: String,
    private val rekananNama: String,
    private val versi: Long,
    private val isSynced: Int,
    private val adaYangDikirim: AtomicReference<Boolean?>,
    private val body: BoSektorSpkAksiRequest,
    private val spk: ProductionOrderEntity,
    private val tglKirim: String,
    private val noNotaFinal: String,
) : suspend () -> String? {

    override suspend fun invoke(): String? {
        val matDao = db.productionMaterialUseDao()
        for (item in items) {
            // Matches by row id first, then falls back to the first row of this order whose
            // material code equals the cleaned input code. Unmatched items are skipped.
            val baris = item.id?.trim()?.let { matDao.selectById(it) }
                ?: matDao.selectByNoSpk(noSpk).firstOrNull {
                    it.kodeBahan == sektorBersih(item.kodeBahan)
                }
                ?: continue
            // A row with a positive shipped quantity is skipped, so it is never shipped or
            // deducted twice.
            if (baris.qtyDikirim > 0.0) continue
            // A positive shipped quantity wins, otherwise the ordered quantity is used: shipped 0
            // and qty 5 gives 5.
            val qtyManual = if (item.qtyDikirim > 0.0) item.qtyDikirim else item.qty
            // A blank partner name is passed as null, and a null result from sending the unit
            // falls back to the manual quantity.
            val panjang = baris.unitId
                ?.takeIf { it.isNotBlank() }
                ?.let { ProductionUnitSync.sendUnit(it, rekananNama.ifBlank { null }, db) }
                ?: qtyManual
            // Baris tanpa unit: stok bahan dikurangi langsung
            if (baris.unitId.isNullOrBlank()) {
                ProductionUnitSync.deductStockForMaterial(
                    baris.kodeBahan, panjang, baris.kodeLokasi, db
                )
            }
            matDao.upsert(
                baris.copy(
                    qtyDikirim = panjang,
                    hargaSerah = item.hargaSerah,
                    versionStamp = versi,
                    isSynced = isSynced
                )
            )
            adaYangDikirim.set(true)
        }

        // The flag is shared with the caller, so a true value set before this call also passes
        // this check.
        if (adaYangDikirim.get() != true) return "Tidak ada baris baru yang bisa dikirim"

        // Sums every row of the order, including earlier shipments: 2×1000 plus 3×500 gives 3500.
        val nilaiNotaTotal = matDao.selectByNoSpk(noSpk).sumOf { it.qtyDikirim * it.hargaSerah }
        val spkDao = db.productionOrderDao()
        // A blank cleaned partner id keeps the order's existing partner.
        spkDao.upsert(
            spk.copy(
                tanggalKirim = tglKirim,
                noNota = noNotaFinal,
                nilaiNota = nilaiNotaTotal,
                rekananId = sektorBersih(body.rekananId).ifBlank { spk.rekananId },
                versionStamp = versi,
                isSynced = isSynced,
            )
        )
        return null
    }
}
