/*
 * Builds every result row first and returns on the first invalid line, so nothing is written when
 * any line fails. It then upserts the rows, resyncs stock once per product and location, and
 * recounts the SPK from all its results.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.sinkronkanProduksiKeStok
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionResultEntity

/**
 * Terima hasil produksi SPK per tahap: tiap hasil dicatat dan masuk stok barang jadi di lokasinya,
 * lalu qty selesai/gagal SPK dijumlah ulang dari semua hasil aktif; SPK COMPLETED bila jumlah baik +
 * gagal mencapai rencana, selain itu IN_PROGRESS. Hasil: pesan galat, atau null bila tersimpan.
 */
internal class BoSektorRoutesInstallBoSektorRoutesGagalTulisClosure3x8x1(
    private val req: BoSektorSpkTerimaHasilRequest,
    private val db: KeikoDatabase,
    private val spk: ProductionOrderEntity,
    private val versi: Long,
    private val isSynced: Int,
    private val noSpk: String,
    private val userId: String,
) : suspend () -> String? {

    override suspend fun invoke(): String? {
        // One date serves as the default for blank result dates and as the SPK's tglTerima.
        val tglTerima = sektorHariIni()
        // mapIndexed is inline, so the `return` inside it leaves invoke before any write.
        val hasil = req.hasil.mapIndexed { i, h ->
            if (h.qty <= 0.0 && h.qtyGagal <= 0.0) return "Hasil baris ${i + 1} tanpa qty"
            ProductionResultEntity(
                id = h.id.sektorBersih().ifBlank { sektorUuid() }, noSpk = noSpk,
                kodeProduk = h.kodeProduk.sektorBersih().ifBlank { spk.kodeProduk },
                qty = h.qty.coerceAtLeast(0.0), qtyGagal = h.qtyGagal.coerceAtLeast(0.0),
                kodeLokasi = h.kodeLokasi.sektorBersih().ifBlank { spk.lokasi ?: "TK" },
                tanggal = h.tanggal.sektorBersih().ifBlank { tglTerima }, userId = userId,
                keterangan = h.keterangan.sektorBersih().ifBlank { null },
                varianId = h.varianId.sektorBersih().ifBlank { null },
                hargaKesepakatan = h.hargaKesepakatan, hpp = h.hpp, nilaiSerah = h.nilaiSerah,
                hppKain = h.hppKain, feeRekanan = h.feeRekanan,
                rowVersion = versi, isDeleted = 0, isSynced = isSynced,
            )
        }
        db.productionResultDao().upsert(hasil)
        // distinct() syncs each product and location pair once, even if several lines share it.
        hasil.map { it.kodeProduk to it.kodeLokasi }.distinct().forEach { (k, l) -> sinkronkanProduksiKeStok(db, k, l) }
        // The recount covers every result of the SPK, so earlier stages count toward the totals.
        val semua = db.productionResultDao().selectByNoSpk(noSpk)
        val baik = semua.sumOf { it.qty }
        val gagal = semua.sumOf { it.qtyGagal }
        db.productionOrderDao().upsert(
            spk.copy(
                qtySelesai = baik,
                qtyGagal = gagal,
                status = if (spk.qtyRencana > 0.0 && baik + gagal >= spk.qtyRencana) "COMPLETED" else "IN_PROGRESS",
                tglTerima = tglTerima,
                rowVersion = versi,
                isSynced = isSynced,
            )
        )
        return null
    }
}
