/*
 * Records a new partner payment for an SPK as a suspendable call. It builds the payment entity
 * from the request fields, upserts it and recomputes the SPK's paid total. It then writes a
 * journal, either a DP journal or a payment journal that carries the remaining balance. The spk
 * passed in supplies the fee and claim figures, and these are not re-read after the paid total
 * changes.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionPaymentEntity
import snr.keikopos.util.DateTimeUtils

/**
 * Rakit [ProductionPaymentEntity] dari permintaan, simpan, hitung ulang total dibayar SPK, lalu catat
 * jurnal DP atau pelunasan rekanan.
 */
internal class BoSektorRoutesInstallBoSektorRoutesPesanClosure3x10x1(
    private val db: KeikoDatabase,
    private val bayarId: String,
    private val noSpk: String,
    private val tanggalMs: Long,
    private val jumlah: Double,
    private val pph: Double,
    private val body: BoSektorSpkAksiRequest,
    private val jenis: String,
    private val userId: String,
    private val versi: Long,
    private val isSynced: Int,
    private val spk: ProductionOrderEntity
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        // take(10) keeps only the first ten characters of the formatted date string.
        val tanggalIso = DateTimeUtils.millisKeStringTanggal(tanggalMs).take(10)
        // The rate is derived from the amounts, so jumlah 1,000,000 and pph 20,000 give 2.0. When
        // jumlah is zero or negative, the request's pphRate is used instead, which avoids dividing
        // by zero.
        val pphRate = if (jumlah > 0.0) (pph / jumlah) * 100.0 else body.pphRate
        // A blank metodeBayar falls back to "KAS", a blank reference or note is stored as null,
        // and flag 0 marks the row as live.
        db.productionPaymentDao().upsert(
            ProductionPaymentEntity(
                id = bayarId, noSpk = noSpk, tanggal = tanggalIso, jumlah = jumlah, pph23 = pph,
                pphRate = pphRate, jenis = jenis, kodeAkunBayar = sektorBersih(body.kodeAkunBayar),
                metodeBayar = sektorBersih(body.metodeBayar).ifBlank { "KAS" },
                bukti = sektorBersih(body.noRef).ifBlank { null },
                keterangan = sektorBersih(body.keterangan).ifBlank { null },
                dibuatOleh = userId, versi = versi, flag = 0, isSynced = isSynced
            )
        )
        // This is read after the upsert, so the sum is taken with this payment already stored.
        val totalDibayar = db.productionPaymentDao().sumByNoSpk(noSpk).toDouble()
        db.productionOrderDao().updateJasaDibayar(noSpk, totalDibayar, versi)
        BoProduksiJurnal.seedAccounts(db.connectedAccountDao())
        // Only the exact jenis "DP" gets the DP journal, and every other value goes to the payment
        // journal.
        if (jenis == "DP") {
            BoProduksiJurnal.createRekananDpJournal(
                head = db.jurnalHeadDao(), detail = db.jurnalDetailDao(), connected = db.connectedAccountDao(),
                noSpk = noSpk, tanggal = tanggalMs, jumlah = jumlah, kodeAkunBayar = sektorBersih(body.kodeAkunBayar),
                noRef = sektorBersih(body.noRef).ifBlank { null }, userId = userId,
                entityId = bayarId, isSynced = isSynced
            )
        } else {
            val noRef = sektorBersih(body.noRef).ifBlank { null }
            // For example, a feeRekanan of 10,000,000 minus 7,000,000 paid minus a 500,000 claim
            // leaves 2,500,000. A negative result is clamped to 0 below.
            val sisaRekanan = spk.feeRekanan - totalDibayar - spk.klaimRekanan
            BoProduksiJurnal.createRekananPaymentJournal(
                head = db.jurnalHeadDao(), detail = db.jurnalDetailDao(), connected = db.connectedAccountDao(),
                noSpk = noSpk, tanggal = tanggalMs, jumlah = jumlah, kodeAkunBayar = sektorBersih(body.kodeAkunBayar),
                noRef = noRef, sisaSetelahBayar = sisaRekanan.coerceAtLeast(0.0),
                userId = userId, pph23 = pph, entityId = bayarId, isSynced = isSynced
            )
        }
        // The Any? result carries no value.
        return null
    }
}
