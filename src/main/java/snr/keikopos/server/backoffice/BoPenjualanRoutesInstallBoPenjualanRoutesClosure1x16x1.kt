/*
 * Saves one sales order as a header row plus its detail rows. It either creates the order or
 * replaces an existing one with the same noOrder. The header is upserted first. For an edited
 * order, the old detail rows are then deleted. Finally the request items are mapped to new detail
 * rows and upserted together.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JualOrderDetailEntity
import snr.keikopos.db.entities.JualOrderHeadEntity
import snr.keikopos.db.maintenance.versiBlok

/**
 * Simpan satu sales order ke JUAL_ORDER + JUAL_ORDER_DETAIL. Upsert by noOrder:
 * kalau `existing` non-null (edit), id dan tanggal lama dipertahankan.
 *
 * `versi` diambil satu blok lewat [versiBlok] (header + tiap baris detail), lalu dinaikkan
 * satu per baris: header dapat nilai pertama, detail berikutnya berurutan.
 *
 * Kolom pajak/dp/sisa bayar di header diisi nol; grand total sama dengan total.
 */
internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x16x1(
    private val db: KeikoDatabase,
    private val req: BoPenjualanSoSimpanRequest,
    private val existing: JualOrderHeadEntity?,
) : suspend () -> Pair<JualOrderHeadEntity, List<JualOrderDetailEntity>> {
    override suspend fun invoke(): Pair<JualOrderHeadEntity, List<JualOrderDetailEntity>> {
        val now = System.currentTimeMillis()
        // With three items the block covers four values: the post-increments below give the header
        // the first and the details the rest, in item order.
        var versi = versiBlok(db, 1 + req.items.size)

        // The sum is rounded once at the end, so it can differ from adding up the per-line netse
        // values, which are each rounded. E.g. 10.0×3−1.0 plus 5.5×2−0 gives 40.0.
        val total = req.items.sumOf { it.harga * it.qty - it.discount }.boRound2()

        // On edit, status is reset to OPEN and tanggalKonfirmasi is cleared. For salesman, the
        // first non-null of salesman, namaSales and kodeSales wins; if that one is blank the
        // result is null rather than falling through to the next.
        val head =
            JualOrderHeadEntity(
                id = existing?.id ?: uuidNota(),
                noOrder = req.noOrder,
                tanggal = existing?.tanggal ?: boSekarang(),
                tglKirim = req.tglKirim?.takeIf { it.isNotBlank() },
                customer = req.kodeCustomer,
                namaCustomer = req.namaCustomer,
                salesman = (req.salesman ?: req.namaSales ?: req.kodeSales)?.takeIf { it.isNotBlank() },
                lokasi = req.lokasi?.takeIf { it.isNotBlank() },
                catatan = req.catatan?.takeIf { it.isNotBlank() },
                total = total,
                discAkhir = req.discAkhir,
                status = "OPEN",
                tanggalKonfirmasi = null,
                userId = req.userId,
                rowVersion = versi++,
                isDeleted = 0,
                syncedMasukHost = 0,
            )
        db.jualOrderHeadDao().upsert(head)

        // Edit = hapus detail lama dulu lalu insert ulang.
        if (existing != null) db.jualOrderDetailDao().deleteByOrder(req.noOrder)

        // A missing item id becomes JOD-<noOrder>-<index>, e.g. JOD-SO1-0. A blank or missing
        // lokasi becomes TK, and a missing hpp counts as 0 in multiply.
        val details =
            req.items.mapIndexed { ix, it ->
                JualOrderDetailEntity(
                    id = it.id ?: "JOD-${req.noOrder}-$ix",
                    noOrder = req.noOrder,
                    idx = ix,
                    tanggal = head.tanggal,
                    kodeBarang = it.kodeBarang,
                    namaBarang = it.namaBarang,
                    varianId = it.varianId,
                    unitId = it.unitId,
                    noBatch = it.noBatch,
                    tglExpired = it.tglExpired,
                    hpp = it.hpp,
                    harga = it.harga,
                    discount = it.discount,
                    qty = it.qty,
                    satuan = it.satuan,
                    satuan2 = it.satuan2,
                    konversi = it.konversi ?: 1.0,
                    multiply = ((it.hpp ?: 0.0) * it.qty).boRound2(),
                    netse = (it.harga * it.qty - it.discount).boRound2(),
                    bkp = it.bkp,
                    pointEnabled = it.pointEnabled ?: 1,
                    lokasi = it.lokasi?.takeIf { it.isNotBlank() } ?: "TK",
                    rowVersion = versi++,
                    isDeleted = 0,
                    syncedMasukHost = 0,
                )
            }
        db.jualOrderDetailDao().upsertAll(details)
        // Returns the rows as written, so callers see the computed total, ids and versions.
        return head to details
    }
}
