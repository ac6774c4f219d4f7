/*
 * Records a partner return against a production order as a suspend lambda returning String?.
 * invoke saves the return row, then sets the order's claim total to the sum over all of that
 * order's return rows. It then deducts the returned product's stock at the order's location and
 * posts a partner-return journal. All inputs come through the constructor.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.ProductionReturnDao
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionReturnEntity
import snr.keikopos.db.dao.ProductionUnitSync
import snr.keikopos.util.DateTimeUtils

// Isi transaksi PESAN RETUR: simpan baris retur, perbarui klaim SPK, kurangi stok produk retur,
// lalu catat jurnal retur rekanan.
internal class BoSektorRoutesInstallBoSektorRoutesPesanClosure3x13x1(
    private val returDao: ProductionReturnDao,
    private val returId: String,
    private val noReturFinal: String,
    private val noSpk: String,
    private val tanggalMs: Long,
    private val spk: ProductionOrderEntity,
    private val kodeProdukRetur: String,
    private val body: BoSektorSpkAksiRequest,
    private val userId: String,
    private val versi: Long,
    private val isSynced: Int,
    private val db: KeikoDatabase,
    private val serapUtang: Double,
) : suspend () -> String? {
    override suspend fun invoke(): String? {
        // Only the first ten characters of the formatted date are stored on the return row, while
        // the journal below gets the raw millis.
        val tanggalStr = DateTimeUtils.millisKeStringTanggal(tanggalMs).take(10)
        // After sektorBersih, a blank sebab or keterangan is stored as null rather than as an
        // empty string.
        val opsionalBersih = sektorBersih(body.sebab).ifBlank { null }
        val opsionalKeterangan = sektorBersih(body.keterangan).ifBlank { null }
        // The row must be saved before the claim sum below, so that the sum includes this return's
        // nilaiKlaim.
        returDao.upsert(
            ProductionReturnEntity(
                id = returId,
                noRetur = noReturFinal,
                noSpk = noSpk,
                tanggal = tanggalStr,
                rekananId = spk.rekananId,
                kodeProduk = kodeProdukRetur,
                qtyRetur = body.qty,
                nilaiKlaim = body.nilaiKlaim,
                hppKainPcs = body.hppKainPcs,
                feePcs = body.feePcs,
                sebab = opsionalBersih,
                keterangan = opsionalKeterangan,
                createdBy = userId,
                versi = versi,
                isDeleted = 0,
                isSynced = isSynced,
            ),
        )

        // klaim mengakumulasi per baris retur di dalam SPK yang sama
        db.productionOrderDao().upsert(
            spk.copy(
                biayaKlaim = returDao.sumKlaimByNoSpk(noSpk),
                versi = versi,
                isSynced = isSynced,
            ),
        )

        // stok produk retur dikurangi di lokasi SPK
        ProductionUnitSync.deductStockForMaterial(kodeProdukRetur, body.qty, spk.lokasi, db)

        // jurnal retur rekanan
        BoProduksiJurnal.seedAccounts(db.connectedAccountDao())
        // sebab is cleaned again the same way as for the stored row, and serapUtang is passed
        // through unchanged.
        BoProduksiJurnal.createRekananReturnJournal(
            db.jurnalHeadDao(), db.jurnalDetailDao(), db.connectedAccountDao(),
            noRetur = noReturFinal, noSpk = noSpk, tanggal = tanggalMs,
            nilaiKlaim = body.nilaiKlaim, serapUtang = serapUtang, userId = userId,
            sebab = sektorBersih(body.sebab).ifBlank { null },
            entityId = returId, isSynced = isSynced,
        )
        // Every path ends here, so the result is always null.
        return null
    }
}
