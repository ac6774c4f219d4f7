/*
 * Invoked as a suspend lambda, this replaces an existing production result with a copy carrying
 * the new fee, then applies the fee difference to stock cost and the correction journal. Finally
 * it rewrites the order's fee totals. Each step goes through the database's DAOs in sequence, and
 * every write shares the same version stamp and sync flag.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.produksi.bagiDeltaBiayaKeStok

/**
 * HARGA BERUBAH SETELAH RECEIVE — selisih fee diserap stok dulu, sisanya ke HPP penjualan
 * (dengan jurnal koreksi).
 */
internal class BoSektorRoutesInstallBoSektorRoutesPesanClosure3x20x1(
    private val body: BoSektorSpkAksiRequest,
    private val hasilLama: ProductionResultEntity,
    private val db: KeikoDatabase,
    private val versi: Long,
    private val isSynced: Int,
    private val noSpk: String,
    private val tanggalMs: Long,
    private val userId: String,
    private val idHasil: String?,
    private val spk: ProductionOrderEntity,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        // A positive value means the fee went up, e.g. new fee 120 against old 100 gives 20.
        val deltaFee = body.feeBaru - hasilLama.feeRekanan
        val stok = db.stockDao().selectByKode(hasilLama.kodeProduk)
            .firstOrNull { it.lokasi == hasilLama.kodeLokasi }
        // If no stock row matches the result's location, the remaining stock counts as zero.
        val sisaStok = stok?.stok ?: 0.0
        val alokasi = bagiDeltaBiayaKeStok(deltaFee, hasilLama.qty, sisaStok)

        // Hasil lama ditandai terhapus; digantikan record baru dengan fee baru.
        db.productionResultDao().upsert(hasilLama.copy(
            updatedAt = versi, isDeleted = 1, isSynced = isSynced,
        ))
        // The replacement gets a fresh id. With hppKain 500, new fee 100 and qty 10, hpp becomes
        // 60. A qty of zero keeps the old hpp, avoiding division by zero.
        val hasilBaru = hasilLama.copy(
            id = sektorUuid(),
            // HPP dihitung ulang: (HPP kain + fee baru) / qty.
            hpp = if (hasilLama.qty > 0) (hasilLama.hppKain + body.feeBaru) / hasilLama.qty else hasilLama.hpp,
            feeRekanan = body.feeBaru,
            updatedAt = versi, isDeleted = 0, isSynced = isSynced,
        )
        db.productionResultDao().upsert(hasilBaru)

        BoProduksiJurnal.adjustStockCost(db.stockDao(), hasilLama.kodeProduk, hasilLama.kodeLokasi, alokasi.keStok)

        BoProduksiJurnal.seedAccounts(db.connectedAccountDao())
        // The entity id falls back to the old result's id when idHasil is null.
        BoProduksiJurnal.createTitipReceiveCorrectionJournal(
            head = db.jurnalHeadDao(),
            detail = db.jurnalDetailDao(),
            connected = db.connectedAccountDao(),
            noSpk = noSpk,
            tanggal = tanggalMs,
            deltaFee = deltaFee,
            deltaStok = alokasi.keStok,
            deltaHppPenjualan = alokasi.keHppPenjualan,
            userId = userId,
            entityId = idHasil ?: hasilLama.id,
            isSynced = isSynced,
        )
        // Total fee di SPK dihitung ulang dari hasil yang masih hidup.
        val hidup = db.productionResultDao().selectByNoSpk(noSpk)
        // The query runs after the new result is upserted, so its fee is part of the sum. Both
        // totals receive the same figure.
        db.productionOrderDao().upsert(spk.copy(
            updatedAt = versi,
            isSynced = isSynced,
            totalFee = hidup.sumOf { it.feeRekanan },
            totalFeePesanan = hidup.sumOf { it.feeRekanan },
        ))
        // The lambda always yields null.
        return null
    }
}
