/*
 * Saves edits to an existing production order (SPK) as a suspend function object that returns
 * null. It rewrites the order row, replaces its plan row, and for non-TITIP orders replaces its
 * overhead costs, stamping each with the given versi and isSynced. Text fields cleaned by
 * sektorBersih fall back to the stored value when blank, while a blank rekananBaru clears the
 * partner name. Cost fields fall back when the request sends 0.0, so a stored cost can't be reset
 * to zero here. nilaiTitip is always set to 0.0.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.db.entities.ProductionPlanEntity

internal class BoSektorRoutesInstallBoSektorRoutesPesanClosure3x5x1(
    private val db: KeikoDatabase, private val lama: ProductionOrderEntity, private val req: BoSektorSpkSimpanRequest,
    private val rekananBaru: String, private val kodeProduk: String, private val versi: Long, private val isSynced: Int,
    private val tipe: String, private val overheadReq: List<BoSektorOverheadInput>?,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        // The old plan is read before deleteByNoSpk runs, so its varianId and kodeBom can be
        // carried into the recreated plan row.
        val planLama = db.productionPlanDao().selectByNoSpk(lama.noSpk).firstOrNull()
        // The stored order's userId wins. Otherwise the cleaned request userId is used, and if
        // that is blank too, "BO" is used. The result is reused for the overhead rows.
        val userId = lama.userId ?: sektorBersih(req.userId).ifBlank { "BO" }

        // Update metadata SPK
        db.productionOrderDao().upsert(
            lama.copy(
                tanggal      = sektorBersih(req.tanggal).ifBlank { lama.tanggal },
                kodeProduk   = kodeProduk,
                qtyRencana   = req.qtyRencana,
                userId       = userId,
                keterangan   = sektorBersih(req.keterangan).ifBlank { lama.keterangan },
                lokasi       = sektorBersih(req.lokasi).ifBlank { lama.lokasi },
                tglMulai     = sektorBersih(req.tglMulai).ifBlank { lama.tglMulai },
                tglSelesai   = sektorBersih(req.tglSelesai).ifBlank { lama.tglSelesai },
                namaRekanan  = rekananBaru.ifBlank { null },
                tglKirim     = sektorBersih(req.tglKirim).ifBlank { lama.tglKirim },
                tglTerima    = sektorBersih(req.tglTerima).ifBlank { lama.tglTerima },
                kodeProduksi = sektorBersih(req.kodeProduksi).ifBlank { lama.kodeProduksi },
                noNota       = sektorBersih(req.noNota).ifBlank { lama.noNota },
                nilaiNota    = if (req.nilaiNota != 0.0) req.nilaiNota else lama.nilaiNota,
                hppBahan     = if (req.hppBahan  != 0.0) req.hppBahan  else lama.hppBahan,
                feeJasa      = if (req.feeJasa   != 0.0) req.feeJasa   else lama.feeJasa,
                feeKirim     = if (req.feeKirim  != 0.0) req.feeKirim  else lama.feeKirim,
                feeAdmin     = if (req.feeAdmin  != 0.0) req.feeAdmin  else lama.feeAdmin,
                versi        = versi,
                isSynced     = isSynced,
                nilaiTitip   = 0.0,
                tipe         = tipe,
            )
        )

        // Update plan
        db.productionPlanDao().deleteByNoSpk(lama.noSpk, versi)
        // The plan is rebuilt with a fresh sektorUuid id on every save, using the request
        // quantity. varianId and kodeBom stay null when no earlier plan existed.
        db.productionPlanDao().upsert(
            ProductionPlanEntity(
                id         = sektorUuid(),
                noSpk      = lama.noSpk,
                kodeProduk = kodeProduk,
                qtyPlan    = req.qtyRencana,
                varianId   = planLama?.varianId,
                kodeBom    = planLama?.kodeBom,
                versi      = versi,
                isDeleted  = 0,
                isSynced   = isSynced,
            )
        )

        // Overhead (not for TITIP orders)
        if (overheadReq != null && tipe != "TITIP") {
            // A null overhead list leaves the stored overheads untouched. An empty list deletes
            // them and adds none back.
            db.productionOverheadCostDao().deleteByNoSpk(lama.noSpk, versi)
            // Entries whose cleaned name is empty are dropped. A blank id gets a new uuid. Every
            // saved row gets today's date and "KAS" as jenisAkunBayar.
            overheadReq.filter { sektorBersih(it.nama).isNotEmpty() }.forEach { oh ->
                db.productionOverheadCostDao().upsert(
                    ProductionOverheadCostEntity(
                        id             = sektorBersih(oh.id).ifBlank { sektorUuid() },
                        noSpk          = lama.noSpk,
                        nama           = sektorBersih(oh.nama),
                        biaya          = oh.biaya,
                        kodeAkunBayar  = sektorBersih(oh.kodeAkunBayar),
                        tanggal        = sektorHariIni(),
                        userId         = userId,
                        jenisAkunBayar = "KAS",
                        versi          = versi,
                        isDeleted      = 0,
                        isSynced       = isSynced,
                    )
                )
            }
        }
        // The result carries no data, so callers only learn whether the writes completed.
        return null
    }
}
