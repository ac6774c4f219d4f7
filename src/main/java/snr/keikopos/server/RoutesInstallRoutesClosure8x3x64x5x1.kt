package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.siapkanHargaCustomerMasuk
import snr.keikopos.db.dao.upsertBeliDetailsWithTriggers
import snr.keikopos.models.BeliTransactionDto
import snr.keikopos.models.toEntity

/**
 * Simpan transaksi BELI dari payload: head selalu di-upsert (`versi` dari versi
 * dasar, `synced` dari isSyncedMasukHost), sisa faktur dikoreksi, details
 * diganti total lewat trigger stok, lalu pembaruan barang, multi-harga dan
 * harga customer ikut disimpan.
 */
internal class RoutesInstallRoutesClosure8x3x64x5x1(
    private val dto: BeliTransactionDto,
    private val email: String,
    private val versiDasar: Long,
    private val db: KeikoDatabase,
    private val sisaAwalStore: SisaAwalStore,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // The payload's own rowVersion and isSynced values are replaced, so the client cannot set them.
        val head = dto.head.toEntity().copy(
            rowVersion = versiDasar,
            isSynced = RegistryService.isSyncedMasukHost(email),
        )
        // Snapshot detail lama dulu, lalu head upsert, lalu detail replace+trigger
        // memakai snapshot itu.
        val sebelumnya = db.beliDao().selectDetailsByNoTrx(head.noTrx)
        // Payments and active deductions are read before the head upsert, so the correction is
        // computed against stored data and not against the incoming head.
        val sumBayar = db.hutangDao().sumBayarPerFaktur(head.noTrx)
        val potong = potongAktifBeli(db, head.noTrx)
        // Sisa faktur = hasil koreksi dari total bayar, sisa awal dan potongan aktif.
        val headKoreksi = koreksiSisaBeli(head, sumBayar, sisaAwalStore, email, potong)
        db.beliDao().upsertHead(headKoreksi)
        // Faktur yang tidak dihapus: laporkan koreksi sisa terhadap supplier.
        if (head.isDeleted == 0)
            // The old value falls back to sisa when sisaFaktur is null, so a head without a stored
            // invoice balance still reports a comparison.
            laporKoreksiSisaPihak(db, "POST /Beli ${head.noTrx}", head.sisaFaktur ?: head.sisa,
                headKoreksi.sisaFaktur, kodeSupplier = head.supplier)
        // Detail order numbers start just above the base version and follow payload order, so with
        // versiDasar 10 three details get 11, 12 and 13.
        val detailEntities = dto.details.mapIndexed { i, d -> d.toEntity().copy(rowVersion = versiDasar + 1 + i) }
        upsertBeliDetailsWithTriggers(detailEntities, sebelumnya, db.beliDao(), db.stockDao())

        // A null update list is skipped, with no error.
        dto.barangUpdates?.forEach { db.barangDao().upsert(it.toEntity()) }
        dto.barangMultiPriceUpdates?.forEach { db.barangMultiPriceDao().upsert(it.toEntity()) }

        // Harga customer masuk disaring dulu; hanya yang diterima yang disimpan.
        val hargaMasuk = dto.hargaCustomerUpdates.orEmpty().map { it.toEntity() }
        val hasil = siapkanHargaCustomerMasuk(
            db, hargaMasuk, RegistryService.isSyncedMasukHost(email), true
        )
        val diterima = hasil.diterima
        // An empty accepted list skips the write.
        if (diterima.isNotEmpty()) {
            // Harga yang diterima disimpan sekaligus dengan waktu pembaruan sekarang.
            db.barangHargaCustomerDao().upsert(diterima.map { it.copy(rowVersion = System.currentTimeMillis()) })
        }
    }
}
