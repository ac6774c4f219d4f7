package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.ProductionUnitSync
import snr.keikopos.db.dao.sinkronkanProduksiKeStok
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.produksi.hitungAlokasiTerimaTitip

/**
 * Catat hasil sektor per kode produk lalu perbarui SPK:
 *  - qtySelesai / qtyGagal = jumlah kumulatif semua result untuk SPK ini
 *  - tutupSpk → COMPLETED, selain itu IN_PROGRESS
 *
 * Nilai serah dan HPP kain dialokasikan per tahap (lihat
 * hitungAlokasiTerimaTitip). Tiap hasil didaftarkan ke stok barang jadi
 * dan dijurnal sebagai terima titipan; saat tutupSpk roll yang dipakai
 * SPK dihabiskan.
 */
internal class BoSektorRoutesInstallBoSektorRoutesPesanClosure3x19x1(
    private val db: KeikoDatabase,
    private val noSpk: String,
    private val spk: ProductionOrderEntity,
    private val hasilInput: List<BoSektorSpkHasilInput>,
    private val body: BoSektorSpkAksiRequest,
    private val tglTerima: String,
    private val versi: Long,
    private val isSynced: Int,
    private val userId: String,
    private val tanggalMs: Long,
) : suspend () -> String? {

    override suspend fun invoke(): String? {
        val rDao = db.productionResultDao()
        // These rows are read before any upsert, so the starting sums cover only results saved by
        // earlier requests.
        val existing = rDao.selectByNoSpk(noSpk)

        // Akumulasi nilai serah & HPP kain yang sudah teralokasi sebelumnya
        // (result tahap-tahap lalu untuk SPK ini).
        var nilaiSerahTeralokasi = existing.sumOf { it.nilaiSerah }
        var hppKainTeralokasi = existing.sumOf { it.hppKain }
        // This counts only what this request allocates. It is added once to spk.hppBahan at the
        // end, so adding it per result there would count it twice.
        var hppKainTambahanTahapIni = 0.0
        // Total HPP kain dari bahan yang dipakai SPK ini.
        var totalHppKainTahapIni = 0.0

        // The HPP covers every material recorded for the whole SPK, not just this stage.
        // hitungAlokasiTerimaTitip receives it as the SPK total.
        for (material in db.productionMaterialUseDao().selectByNoSpk(noSpk)) {
            val unitId = material.unitId
            if (unitId.isNullOrBlank()) {
                // Bahan non-roll: qty × HPP stok.
                val stok = db.stockDao().selectByKode(material.kodeBahan).firstOrNull()
                // A material with no stock row adds zero HPP instead of failing.
                totalHppKainTahapIni += material.qty * (stok?.hpp ?: 0.0)
            } else {
                val unit = db.barangUnitDao().selectById(unitId)
                // Panjang roll: qtyDikirim bila ada, lalu stok unit, lalu qty pemakaian.
                val panjangKirim = when {
                    // A zero or negative qtyDikirim is treated as absent and falls through to the
                    // unit stock.
                    material.qtyDikirim > 0.0 -> material.qtyDikirim
                    unit != null -> unit.stok
                    else -> material.qty
                }
                totalHppKainTahapIni += panjangKirim * (unit?.hpp ?: 0.0)
            }
        }

        val nilaiSerahTotal = spk.nilaiNota

        for (hasil in hasilInput) {
            // Negative input quantities are clamped to zero before allocation, storage and stock
            // entry.
            val qtyTahapIni = hasil.qty.coerceAtLeast(0.0)
            val alokasiTahapIni = hitungAlokasiTerimaTitip(
                nilaiSerahTotal = nilaiSerahTotal,
                hppKainTotal = totalHppKainTahapIni,
                nilaiSerahTeralokasi = nilaiSerahTeralokasi,
                hppKainTeralokasi = hppKainTeralokasi,
                qtyTahapIni = qtyTahapIni,
                qtyRencanaSpk = spk.qtyRencana,
                hargaKesepakatan = hasil.hargaKesepakatan,
                tutupSpk = body.tutupSpk,
            )
            // The allocated totals grow inside the loop, so each later result in the same request
            // sees the earlier ones as already allocated. Reordering hasilInput can change how the
            // amounts are split between results.
            nilaiSerahTeralokasi += alokasiTahapIni.nilaiSerahTahap
            hppKainTeralokasi += alokasiTahapIni.hppKainTahap
            hppKainTambahanTahapIni += alokasiTahapIni.hppKainTahap

            // hppPerPcs falls back to zero when qtyTahapIni is zero, which avoids a division by
            // zero when a stage records only rejects.
            val hppPerPcs = if (qtyTahapIni > 0.0) alokasiTahapIni.hppTotalTahap / qtyTahapIni else 0.0

            val saved = ProductionResultEntity(
                id = hasil.id.sektorBersih().ifBlank { sektorUuid() },
                noSpk = noSpk,
                kodeProduk = hasil.kodeProduk.sektorBersih().ifBlank { spk.kodeProduk },
                qty = qtyTahapIni,
                qtyGagal = hasil.qtyGagal.coerceAtLeast(0.0),
                kodeLokasi = hasil.kodeLokasi.sektorBersih().ifBlank { spk.lokasi },
                tanggal = hasil.tanggal.sektorBersih().ifBlank { tglTerima },
                userId = userId,
                keterangan = hasil.keterangan.sektorBersih().ifBlank { null },
                varianId = hasil.varianId.sektorBersih().ifBlank { null },
                hargaKesepakatan = hasil.hargaKesepakatan,
                hppPerPcs = hppPerPcs,
                nilaiSerah = alokasiTahapIni.nilaiSerahTahap,
                hppKain = alokasiTahapIni.hppKainTahap,
                feeRekanan = alokasiTahapIni.feeRekananTahap,
                version = versi,
                isDeleted = 0,
                isSynced = isSynced,
            )
            rDao.upsert(saved)

            // Barang jadi tahap ini masuk stok.
            BoProduksiJurnal.addFinishedGoods(
                db.stockDao(),
                kodeProduk = saved.kodeProduk,
                lokasi = saved.kodeLokasi,
                qty = qtyTahapIni,
                hppPerUnit = hppPerPcs,
            )
            sinkronkanProduksiKeStok(db, saved.kodeProduk, saved.kodeLokasi)

            // Jurnal terima titipan untuk tahap ini.
            BoProduksiJurnal.seedAccounts(db.connectedAccountDao())
            val catatanTahap = if (body.tutupSpk) "tahap penutup" else ""
            // Kunci unik per hasil tahap.
            val keyReceive = "TERIMA-${saved.id}"
            // The journal key is built from the result id. A result saved again under the same id
            // produces the same key.
            BoProduksiJurnal.createTitipReceiveJournal(
                db.jurnalHeadDao(),
                db.jurnalDetailDao(),
                db.connectedAccountDao(),
                noSpk,
                tanggalMs,
                alokasiTahapIni.hppKainTahap,
                0.0,
                qtyTahapIni,
                userId,
                0.0,
                catatanTahap,
                keyReceive,
                isSynced,
            )

            // This sits inside the result loop, so with several results on a closing request every
            // roll unit is passed to consumeUnit once per result. A failure is only printed, so
            // the remaining rolls and results still go through.
            if (body.tutupSpk) {
                // Roll yang dipakai SPK dihabiskan; kegagalan per roll hanya dicatat.
                for (unitIdPenutup in db.productionMaterialUseDao().selectByNoSpk(noSpk).mapNotNull { it.unitId }) {
                    try {
                        ProductionUnitSync.consumeUnit(unitIdPenutup, db)
                    } catch (e: Exception) {
                        println("[BoSektorRoutes] habiskan roll saat penutup: ${e.message}")
                    }
                }
            }
        }

        // Agregat qty dari semua hasil SPK ini
        val semuaHasil = rDao.selectByNoSpk(noSpk)
        // The results are re-read after the upserts so the totals include the rows just saved, and
        // rows replaced by the same id are not counted twice.
        val totalQtyBaik = semuaHasil.sumOf { it.qty }
        val totalQtyGagal = semuaHasil.sumOf { it.qtyGagal }

        // Any request without tutupSpk sets the status to IN_PROGRESS, including for an SPK that
        // was already COMPLETED.
        val statusBaru = if (body.tutupSpk) "COMPLETED" else "IN_PROGRESS"

        // hppBahan diakumulasi: nilai awal + HPP kain yang dialokasikan tahap ini.
        val hppBahanDigabung = spk.hppBahan + hppKainTambahanTahapIni
        // hppJasa and feeRekanan are both set to the fee summed over all results of the SPK, not
        // only this request's.
        val feeRekananSaatIni = semuaHasil.sumOf { it.feeRekanan }

        val updated = spk.copy(
            qtySelesai = totalQtyBaik,
            qtyGagal = totalQtyGagal,
            status = statusBaru,
            tglSelesai = if (body.tutupSpk) tglTerima else spk.tglSelesai,
            version = versi,
            isSynced = isSynced,
            tglTerima = tglTerima,
            hppBahan = hppBahanDigabung,
            hppJasa = feeRekananSaatIni,
            feeRekanan = feeRekananSaatIni,
        )
        db.productionOrderDao().upsert(updated)
        return null
    }
}
