/*
 * Saves one purchase transaction from a batch when invoked as a suspend function. The head gets
 * the base version and a sync flag from the host check, and its remaining balance is corrected
 * from recorded payments and active deductions before it is upserted. Details, item updates,
 * multi-price updates and accepted customer prices are then written in that order.
 */
package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.siapkanHargaCustomerMasuk
import snr.keikopos.db.dao.upsertBeliDetailsWithTriggers
import snr.keikopos.models.BeliTransactionDto
import snr.keikopos.models.toEntity

/**
 * Menyimpan satu transaksi beli dari batch: head (dengan koreksi sisa), detail,
 * pembaruan barang, multi harga, dan harga customer.
 */
internal class RoutesInstallRoutesClosure8x3x64x6x1x1(
    private val dto: BeliTransactionDto,
    private val email: String,
    private val versiDasar: Long,
    private val db: KeikoDatabase,
    private val sisaAwalStore: SisaAwalStore,
) : suspend () -> Unit {

    override suspend fun invoke() {
        val head = dto.head.toEntity().copy(
            rowVersion = versiDasar,
            isSynced = RegistryService.isSyncedMasukHost(email),
        )
        // Old details are read before any write so the detail helper can compare them with the
        // incoming ones.
        val detailLama = db.beliDao().selectDetailsByNoTrx(head.noTrx)
        val bayarBeli = db.hutangDao().sumBayarPerFaktur(head.noTrx)
        val potongAktif = potongAktifBeli(db, head.noTrx)
        val headFinal = koreksiSisaBeli(head, bayarBeli, sisaAwalStore, email, potongAktif)
        db.beliDao().upsertHead(headFinal)
        // Only non-deleted heads report the change from the incoming sisaFaktur (or sisa when
        // null) to the corrected value.
        if (head.isDeleted == 0) {
            val payloadBeli = "POST /Beli/Batch ${head.noTrx}"
            laporKoreksiSisaPihak(
                db,
                payloadBeli,
                head.sisaFaktur ?: head.sisa,
                headFinal.sisaFaktur,
                kodeSupplier = head.supplier,
            )
        }

        // Setiap detail mendapat versi berurutan setelah versi dasar.
        val detailMasuk = dto.details.mapIndexed { index, detail ->
            detail.toEntity().copy(rowVersion = versiDasar + 1L + index)
        }
        // With versiDasar 100 and three details, detail versions are 101, 102 and 103.
        upsertBeliDetailsWithTriggers(detailMasuk, detailLama, db.beliDao(), db.stockDao())

        dto.barangUpdates?.forEach { update ->
            db.barangDao().upsert(update.toEntity())
        }
        dto.barangMultiPriceUpdates?.forEach { update ->
            db.barangMultiPriceDao().upsert(update.toEntity())
        }
        // Only the accepted prices are kept, and each gets the current time as rowVersion, not the
        // base version.
        val hargaDiterima = db.siapkanHargaCustomerMasuk(
            dto.hargaCustomerUpdates.orEmpty().map { it.toEntity() },
            RegistryService.isSyncedMasukHost(email),
            true,
        ).diterima
        if (hargaDiterima.isNotEmpty()) {
            db.barangHargaCustomerDao().upsert(
                hargaDiterima.map { harga ->
                    harga.copy(rowVersion = System.currentTimeMillis())
                },
            )
        }
    }
}
