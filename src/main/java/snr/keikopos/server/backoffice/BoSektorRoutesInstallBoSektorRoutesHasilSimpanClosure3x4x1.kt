/*
 * Saves a back-office production order (SPK) together with its material uses and results, creating
 * a new order or updating an existing one. The existing order is looked up by its trimmed id, and
 * an unknown or voided id is refused before anything is written. Otherwise the number, row
 * version, sync flag and child rows are derived, totals and status are computed from the results,
 * and the order is upserted. Child rows no longer in the request are then voided, the new ones are
 * upserted, and stock is resynced for each product and location pair. The result is the saved
 * order with a null error, or a null order with a message.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.sinkronkanProduksiKeStok
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.server.RegistryService

/**
 * Simpan SPK lengkap — buat baru bila id kosong, update bila id ada. Mengembalikan row SPK
 * yang tersimpan, atau pesan error (mis. SPK tidak ditemukan / sudah di-void).
 */
internal class BoSektorRoutesInstallBoSektorRoutesHasilSimpanClosure3x4x1(
    private val req: BoSektorSpkSimpanRequest,
    private val db: KeikoDatabase,
    private val versiSekarang: Long,
    private val email: String,
    private val kodeProduk: String,
) : suspend () -> Pair<ProductionOrderEntity?, String?> {

    override suspend fun invoke(): Pair<ProductionOrderEntity?, String?> {
        // A blank or whitespace-only id is treated as a new order, and no lookup is done.
        val lama = req.id?.trim()?.takeIf { it.isNotEmpty() }?.let { db.productionOrderDao().selectById(it) }
        if (!req.id.isNullOrBlank() && lama == null) return null to "SPK tidak ditemukan"
        // A voided order is any order whose isDeleted is not 0.
        if (lama != null && lama.isDeleted != 0) return null to "SPK sudah di-void \u2014 pulihkan dulu sebelum mengedit"
        // An existing order always keeps its own number, even if the request sends another. For a
        // new order, the cleaned request number is used, and when that is empty the next number
        // comes from nomorSpkBerikutnya.
        val noSpk = lama?.noSpk
            ?: req.noSpk.sektorBersih().takeIf { it.isNotEmpty() } ?: nomorSpkBerikutnya(db.productionOrderDao())
        // Every row written in this save shares this version. For example, with versiSekarang 50
        // and an old rowVersion of 57 it is 58, but with an old rowVersion of 10 it is 50.
        val versi = maxOf(versiSekarang, (lama?.rowVersion ?: 0L) + 1L)
        // The same sync flag is stamped on the order, its child rows and every voided row.
        val isSynced = RegistryService.isSyncedMasukHost(email)
        // A blank user id falls back to "BO".
        val userId = req.userId.sektorBersih().takeIf { it.isNotBlank() } ?: "BO"

        // A request id is reused so the same row is updated; otherwise a fresh UUID is made.
        // Negative quantities become 0, and blank text fields become null. An idx of 0 is replaced
        // by the list position, so a second item sent with idx 0 gets 1.
        val bahanEntities = req.bahan.mapIndexed { i, b ->
            ProductionMaterialUseEntity(
                id = b.id?.trim()?.takeIf { it.isNotEmpty() } ?: sektorUuid(), noSpk = noSpk,
                kodeBahan = b.kodeBahan.sektorBersih(), qty = b.qty.coerceAtLeast(0.0),
                satuan = b.satuan.sektorBersih().takeIf { it.isNotBlank() },
                kodeLokasi = b.kodeLokasi.sektorBersih().takeIf { it.isNotBlank() },
                tanggal = b.tanggal.sektorBersih().takeIf { it.isNotBlank() }, userId = userId,
                idx = if (b.idx != 0) b.idx else i,
                varianId = b.varianId.sektorBersih().takeIf { it.isNotBlank() },
                kodeProdukBahan = b.kodeProduk.sektorBersih().takeIf { it.isNotBlank() },
                qtyDikirim = b.qtyDikirim, hargaSerah = b.hargaSerah, qtySisa = b.qtySisa,
                kodeProduksi = b.kodeProduksi.sektorBersih().takeIf { it.isNotBlank() },
                noBatch = b.noBatch.sektorBersih().takeIf { it.isNotBlank() },
                unitId = b.unitId.sektorBersih().takeIf { it.isNotBlank() },
                rowVersion = versi, isDeleted = 0, isSynced = isSynced,
            )
        }
        // A result without a product uses the order's kodeProduk, and one without a date uses the
        // current time.
        val hasilEntities = req.hasil.map { h ->
            ProductionResultEntity(
                id = h.id?.trim()?.takeIf { it.isNotEmpty() } ?: sektorUuid(), noSpk = noSpk,
                kodeProduk = h.kodeProduk.sektorBersih().takeIf { it.isNotBlank() } ?: kodeProduk,
                qty = h.qty.coerceAtLeast(0.0), qtyGagal = h.qtyGagal.coerceAtLeast(0.0),
                kodeLokasi = h.kodeLokasi.sektorBersih().takeIf { it.isNotBlank() },
                tanggal = h.tanggal.sektorBersih().takeIf { it.isNotBlank() } ?: sektorSekarang(),
                userId = userId, keterangan = h.keterangan.sektorBersih().takeIf { it.isNotBlank() },
                varianId = h.varianId.sektorBersih().takeIf { it.isNotBlank() },
                hargaKesepakatan = h.hargaKesepakatan, hpp = h.hpp, nilaiSerah = h.nilaiSerah,
                hppKain = h.hppKain, feeRekanan = h.feeRekanan,
                rowVersion = versi, isDeleted = 0, isSynced = isSynced,
            )
        }
        val hasilAktif = hasilEntities.filter { it.isDeleted == 0 }
        // The totals come only from the results in this request, so earlier results left out of
        // the request no longer count.
        val qtySelesai = hasilAktif.sumOf { it.qty }
        val qtyGagal = hasilAktif.sumOf { it.qtyGagal }
        // The plan is taken from the request as sent and is not merged with the old value.
        val qtyRencana = req.qtyRencana
        // A non-blank status in the request always wins, even over a COMPLETED or CANCELLED order.
        val status = req.status.sektorBersih().takeIf { it.isNotBlank() }
            ?: if (lama?.status != "COMPLETED" && lama?.status != "CANCELLED") {
                when {
                    // Without an explicit status, a finished or cancelled order keeps its status.
                    // Otherwise it becomes COMPLETED once good plus failed output reaches the
                    // plan being saved. For example, with a plan of 100,
                    // 90 good and 10 failed completes it, but 0 good never does.
                    qtySelesai > 0.0 && qtySelesai + qtyGagal >= qtyRencana -> "COMPLETED"
                    // Good output that is still below the plan gives IN_PROGRESS. With no good
                    // output, the old status is kept, or OPEN for a new order.
                    qtySelesai > 0.0 -> "IN_PROGRESS"
                    else -> lama?.status ?: "OPEN"
                }
            } else lama?.status

        // For text fields, a non-blank request value wins and a blank one keeps the old value, so
        // a request cannot clear a field. userId keeps the original creator. biayaProduksi,
        // feeRekanan, jasaDibayar and klaimRekanan are only carried over from the old order.
        // Saving also un-voids the order.
        val order = ProductionOrderEntity(
            id = lama?.id ?: sektorUuid(), noSpk = noSpk,
            tanggal = req.tanggal.sektorBersih().takeIf { it.isNotBlank() }
                ?: lama?.tanggal ?: sektorSekarang(),
            kodeProduk = kodeProduk, qtyRencana = qtyRencana,
            qtySelesai = qtySelesai, qtyGagalHistoris = qtyGagal,
            status = status, userId = lama?.userId ?: userId,
            lokasi = req.lokasi.sektorBersih().takeIf { it.isNotBlank() } ?: lama?.lokasi,
            keterangan = req.keterangan.sektorBersih().takeIf { it.isNotBlank() } ?: lama?.keterangan,
            tglMulai = req.tglMulai.sektorBersih().takeIf { it.isNotBlank() } ?: lama?.tglMulai,
            tglSelesai = req.tglSelesai.sektorBersih().takeIf { it.isNotBlank() } ?: lama?.tglSelesai,
            rowVersion = versi, isDeleted = 0, isSynced = isSynced,
            biayaProduksi = lama?.biayaProduksi ?: 0.0,
            tipeProduksi = req.tipeProduksi.sektorBersih().takeIf { it.isNotBlank() } ?: lama?.tipeProduksi ?: "IN_HOUSE",
            rekananId = req.rekananId.sektorBersih().takeIf { it.isNotBlank() } ?: lama?.rekananId,
            tglKirim = req.tglKirim.sektorBersih().takeIf { it.isNotBlank() } ?: lama?.tglKirim,
            tglTerima = req.tglTerima.sektorBersih().takeIf { it.isNotBlank() } ?: lama?.tglTerima,
            kodeProduksi = req.kodeProduksi.sektorBersih().takeIf { it.isNotBlank() } ?: lama?.kodeProduksi,
            noNota = req.noNota.sektorBersih().takeIf { it.isNotBlank() } ?: lama?.noNota,
            // Nilai 0 dari request berarti pertahankan nilai lama.
            nilaiNota = if (req.nilaiNota != 0.0) req.nilaiNota else lama?.nilaiNota ?: 0.0,
            hppBahan = if (req.hppBahan != 0.0) req.hppBahan else lama?.hppBahan ?: 0.0,
            feeRekanan = lama?.feeRekanan ?: 0.0,
            feeJasa = if (req.feeJasa != 0.0) req.feeJasa else lama?.feeJasa ?: 0.0,
            feeKirim = if (req.feeKirim != 0.0) req.feeKirim else lama?.feeKirim ?: 0.0,
            feeAdmin = if (req.feeAdmin != 0.0) req.feeAdmin else lama?.feeAdmin ?: 0.0,
            jasaDibayar = lama?.jasaDibayar ?: 0.0,
            klaimRekanan = lama?.klaimRekanan ?: 0.0,
        )
        // The order row is written before its child rows.
        db.productionOrderDao().upsert(order)
        // Void bahan/hasil yang sudah dibuang editor (tetap di DB, is_deleted=1, v++ → ikut sync).
        db.productionMaterialUseDao().selectAfter(0L).filter { it.noSpk == noSpk }
            .filter { lama2 -> bahanEntities.none { it.id == lama2.id } && lama2.isDeleted == 0 }
            .forEach { db.productionMaterialUseDao().upsert(it.copy(rowVersion = versi, isDeleted = 1, isSynced = isSynced)) }
        // With an empty list nothing is upserted, so all earlier active materials stay voided by
        // the step above.
        if (bahanEntities.isNotEmpty()) db.productionMaterialUseDao().upsert(bahanEntities)
        // This is read before the new results are written, so it holds the previous rows. It is
        // used both for voiding and for choosing which stock pairs to recalculate.
        val hasilLama = db.productionResultDao().selectAfter(0L).filter { it.noSpk == noSpk }
        // Only results that are still active and missing from the request are voided. Rows that
        // were already voided are left untouched.
        hasilLama
            .filter { lama2 -> hasilEntities.none { it.id == lama2.id } && lama2.isDeleted == 0 }
            .forEach { db.productionResultDao().upsert(it.copy(rowVersion = versi, isDeleted = 1, isSynced = isSynced)) }
        if (hasilEntities.isNotEmpty()) db.productionResultDao().upsert(hasilEntities)
        // Stock is recalculated once per distinct product and location pair from the results,
        // after they are written. Pairs of previously active results are recalculated as well.
        (hasilEntities + hasilLama.filter { it.isDeleted == 0 }).map { it.kodeProduk to it.kodeLokasi }.distinct()
            .forEach { (k, l) -> sinkronkanProduksiKeStok(db, k, l) }
        // On success the error half is null.
        return order to null
    }
}
