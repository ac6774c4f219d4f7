/*
 * Saves one purchase note in a single suspend call. It first checks whether the note number may be
 * reused, then derives the totals, tax base, tax, payment split and remaining debt from the
 * submitted lines. Any rejection returns a null head with a message, and all three rejections
 * happen before the first database write. After that it writes the header, the detail lines
 * (including tombstones), units, item and price data, an optional giro, and down-payment usage,
 * and finally recomputes the supplier balances. Every versioned write takes its row version from
 * one block reserved by versiBlok and handed out in order through v; unitDilewati is shared with
 * the caller and counts units that were not written.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.RoutingContext
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.siapkanHargaCustomerMasuk
import snr.keikopos.db.dao.siapkanUnitUntukDisimpan
import snr.keikopos.db.dao.upsertBeliDetailsWithTriggers
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.db.maintenance.versiBlok
import snr.keikopos.models.BarangModel
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.pajak.pisahPpn
import snr.keikopos.shared.repository.IntegritasNota

/**
 * Simpan nota pembelian backoffice: header + detail (lewat trigger stok) + unit +
 * barang/multi-price/harga customer + bilyet giro + potong uang muka, lalu perbarui saldo supplier.
 *
 * [Pair<BeliHeadEntity?, String?>]: head bila sukses, atau pesan error bila ditolak.
 */
internal class BoPembelianRoutesInstallBoPembelianRoutesResultClosure1x8x1(
    private val db: KeikoDatabase,
    private val noTrx: String,
    private val req: BoPembelianSimpanRequest,
    private val ctx: RoutingContext,
    private val email: String,
    private val unitDilewati: AtomicReference<Int?>,
) : suspend () -> Pair<BeliHeadEntity?, String?> {

    override suspend fun invoke(): Pair<BeliHeadEntity?, String?> {
        val existing = db.beliDao().selectHeadByNoTrx(noTrx)

        // Nomor transaksi yang sudah ada hanya boleh dipakai ulang di hari yang sama.
        if (existing != null && IntegritasNota.bedaHari(existing.tanggal, req.head.tanggal)) {
            // Reuse on the same day is treated as an edit of the existing note, whose id is kept
            // when the header is built below.
            return null to "Nomor transaksi $noTrx sudah terpakai di tanggal lain"
        }

        // A null or blank supplier becomes an empty string, which later makes stampSupplier leave
        // items unchanged and keeps units' own supplier code.
        val supplierKode = req.head.supplier?.trim().orEmpty()

        // isDeleted is forced to 0 so that a line resent after an earlier deletion becomes live
        // again.
        val detailBaru = req.details.map { it.toEntity().copy(isDeleted = 0) }

        val subtotalAll = boPbRound2(detailBaru.sumOf { nPb(it.subTotal) })
        val discountAll = boPbRound2(detailBaru.sumOf { nPb(it.subDiscount) })
        val discAkhir = nPb(req.head.discAkhir)
        // Example: line subtotals 100 and 200, line discounts totalling 10, and discAkhir 20 give
        // 300 − 10 − 20 = 270.
        val grandTotal = boPbRound2(subtotalAll - discountAll - discAkhir)

        val tipePpn = req.head.tipePpn ?: "EXCLUDED"
        val ppnRate = nPb(req.head.ppnRate)
        // Dasar BKP = subtotal bersih baris yang BKP.
        val dasarBkp = if (tipePpn == "NON_PPN") 0.0
            else boPbRound2(detailBaru.filter { it.bkp == 1 }.sumOf { nPb(it.subTotal) - nPb(it.subDiscount) })
        // DPP = dasar BKP dikurangi bagian proporsional dari diskon akhir.
        val dpp = if (dasarBkp <= 0.0) 0.0
            else if (discAkhir > 0.0 && subtotalAll > 0.0) (dasarBkp - discAkhir * (dasarBkp / subtotalAll)).coerceAtLeast(0.0)
            else dasarBkp
        // Example for the DPP above: dasarBkp 200, subtotalAll 300 and discAkhir 30 give 200 − 30
        // × 200 / 300 = 180. The ratio uses subtotalAll before line discounts, and the result is
        // clamped at zero.
        val ppnAmount = if (tipePpn == "NON_PPN" || ppnRate <= 0.0) 0.0
            else pisahPpn(dpp, tipePpn, ppnRate).ppn
        // EXCLUDED: total tagihan ditambah PPN.
        val totalBayar = if (tipePpn.equals("EXCLUDED", true)) boPbRound2(grandTotal + ppnAmount) else grandTotal

        // Isian klien dipakai bila tidak melebihi total; selain itu seluruh total masuk ke metode bayar.
        val tunaiIsian = nPb(req.head.tunai).coerceAtLeast(0.0)
        val nonTunaiIsian = nPb(req.head.nonTunai).coerceAtLeast(0.0)
        // The 0.005 tolerance absorbs rounding. Example: with totalBayar 297, tunai 200 and
        // nonTunai 50 are kept, leaving sisa 47. Entering tunai 300 exceeds the total, so with a
        // metodeBayar other than non_tunai or bg the split becomes 297 to 0 and sisa becomes 0.
        val (tunaiFinal, nonTunaiFinal) = if (tunaiIsian + nonTunaiIsian <= totalBayar + 0.005) {
            tunaiIsian to nonTunaiIsian
        } else if (req.head.metodeBayar == "non_tunai" || req.head.metodeBayar == "bg") 0.0 to totalBayar
        else totalBayar to 0.0
        // sisa is clamped so an overpayment inside the tolerance never yields negative debt.
        val sisa = boPbRound2((totalBayar - tunaiFinal - nonTunaiFinal).coerceAtLeast(0.0))

        // Supplier UMUM ("000") tidak boleh berhutang.
        if (supplierKode == "000" && sisa > 0.0) {
            // Because this runs after the split, it triggers only when the entered amounts are
            // below totalBayar.
            return null to "Supplier UMUM tidak boleh berhutang \u2014 nota dijadikan tunai penuh"
        }

        val tanggalStr = req.head.tanggal?.trim().orEmpty().ifBlank { boPbSekarang() }
        // A due date is derived only when debt remains; otherwise it is the first ten characters
        // of the note date.
        val jTempo = if (sisa > 0.0) jTempoDariTanggalNotaPb(tanggalStr, req.jatuhTempoDays) else tanggalStr.take(10)

        val biayaPerolehan = nPb(req.head.biayaPerolehan)
        // The payable part of the acquisition cost is clamped to the range zero to the full cost.
        // With no cost, the debt part, type and expedition id are all reset.
        val biayaHutang = if (biayaPerolehan <= 0.0) 0.0 else nPb(req.head.biayaPerolehanHutang).coerceIn(0.0, biayaPerolehan)
        val tipeBiaya = if (biayaPerolehan <= 0.0) "CASH" else (req.head.tipeBiayaPerolehan ?: "CASH")
        val expedisiId = if (biayaPerolehan > 0.0) req.head.expedisiId else null

        // Biaya perolehan dialokasikan proporsional nilai baris (hpp×qty) dan menaikkan hpp per satuan;
        // baris terakhir menerima sisa pembulatan.
        val detailBaruAlokasi = ctx.run {
            if (biayaPerolehan <= 0.0 || detailBaru.isEmpty()) detailBaru else {
                val nilai = detailBaru.map { nPb(it.hpp) * nPb(it.qty) }
                val totalNilai = nilai.sum()
                // When every line has zero hpp×qty, no cost is spread, although the header still
                // records biayaPerolehan.
                if (totalNilai <= 0.0) detailBaru
                else {
                    var terpakai = 0.0
                    // terpakai grows only for non-last lines, so the allocations add up exactly to
                    // biayaPerolehan. Example: a cost of 10 over line values 30 and 70 gives 3.00
                    // and then 10 − 3 = 7; with qty 5 the second line's hpp rises by 1.4.
                    detailBaru.mapIndexed { idx, d ->
                        val alokasi = if (idx == detailBaru.lastIndex) boPbRound2(biayaPerolehan - terpakai)
                        else boPbRound2(biayaPerolehan * nilai[idx] / totalNilai).also { terpakai += it }
                        val qty = nPb(d.qty)
                        // With zero qty the hpp stays as it was, but the allocation is still
                        // stored on the line.
                        val hppFinal = if (qty > 0.0) nPb(d.hpp) + alokasi / qty else nPb(d.hpp)
                        d.copy(hpp = hppFinal, biayaPerolehan = alokasi)
                    }
                }
            }
        }

        // Setiap kode barang di detail harus terdaftar di Master Barang.
        val kodeTidakDikenal = detailBaru
            .mapNotNull { it.kodeBarang }
            .filter { it.isNotBlank() }
            .distinct()
            .filter { db.barangDao().selectByKode(it) == null }
        if (kodeTidakDikenal.isNotEmpty()) {
            // Only the first three unknown codes are named in the message.
            return null to "Kode barang tidak terdaftar di Master Barang: ${kodeTidakDikenal.take(3).joinToString(", ")}"
        }

        // Baris lama nota ini yang tidak ada lagi di kiriman ditandai terhapus.
        val detailSebelumnya = db.beliDao().selectDetailsByNoTrx(noTrx)
        val idBaru = detailBaru.map { it.id }.toHashSet()
        // Only lines that are still live and whose id is absent from the submission become
        // tombstones, and they are marked unsynced.
        val tergusur = detailSebelumnya.filter { it.isDeleted == 0 && it.id !in idBaru }
            .map { it.copy(isDeleted = 1, rowVersion = maxOf(System.currentTimeMillis(), it.rowVersion + 1L), isSynced = 0) }

        val semuaDetail = detailBaruAlokasi + tergusur
        // The reserved block covers one version for the head, one per detail line including
        // tombstones, one per unit, and eight more, one of which the giro uses.
        val versi = versiBlok(db, 1 + semuaDetail.size + req.units.size + 8)
        var v = versi
        val headLama = existing
        // The old supplier counts only if the existing head was not deleted.
        val sidLama = headLama?.takeIf { it.isDeleted == 0 }?.supplier?.trim().orEmpty() // supplier lama, untuk hitung ulang hutangnya
        val headEntity = req.head.toEntity().copy(
            id = headLama?.id ?: noTrx,
            noTrx = noTrx,
            tanggal = tanggalStr,
            jTempo = jTempo,
            lunas = if (sisa <= 0.0) 1 else 0,
            total = subtotalAll,
            discount = discountAll,
            discAkhir = discAkhir,
            tunai = tunaiFinal,
            nonTunai = nonTunaiFinal,
            sisa = sisa,
            sisaFaktur = sisa,
            dpp = boPbRound2(dpp),
            ppnRate = if (tipePpn == "NON_PPN" || ppnRate <= 0.0) 0.0 else ppnRate,
            ppnAmount = boPbRound2(ppnAmount),
            totalBayar = totalBayar,
            rowVersion = v++, isDeleted = 0, isSynced = RegistryService.isSyncedMasukHost(email),
            noDo = req.head.noDo?.trim()?.ifBlank { null },
            biayaPerolehan = biayaPerolehan,
            biayaPerolehanHutang = biayaHutang,
            tipePpn = tipePpn,
            tipeBiayaPerolehan = tipeBiaya,
            expedisiId = expedisiId,
        )
        // The head is written before the details. upsertBeliDetailsWithTriggers receives the
        // previous lines alongside the new ones, and every line gets a fresh version from v.
        db.beliDao().upsertHead(headEntity)
        val detailTertulis = semuaDetail.map { it.copy(rowVersion = v++) }
        upsertBeliDetailsWithTriggers(detailTertulis, detailSebelumnya, db.beliDao(), db.stockDao())
        // Only the live, cost-adjusted lines are passed here, not the tombstones.
        terapkanStokVarianBatchBeli(db, detailBaruAlokasi)
        // This is called before the unit loop, so the units saved below come after whatever it
        // writes for this note.
        tombstoneUnitBeli(db, noTrx, headEntity.noDo)
        val noDoFinal = headEntity.noDo
        val supplierNamaFinal = headEntity.namaSupplier

        // Each unit takes its own version from v. A missing id gets a random UUID, and a missing
        // location defaults to "TK".
        req.units.forEach { wire ->
            val masuk = BarangUnitEntity(
                wire.id ?: UUID.randomUUID().toString(),
                wire.kodeBarang,
                wire.barcode,
                wire.nama,
                wire.stok,
                wire.hpp,
                wire.harga,
                wire.lokasi ?: "TK",
                wire.status,
                kodeProduksi = wire.kodeProduksi,
                noDo = noDoFinal,
                supplierKode = supplierKode,
                namaSupplier = supplierNamaFinal,
                noTrxBeli = noTrx,
                warna = wire.warna,
                kondisi = wire.kondisi,
                garansi = wire.garansi,
                tanggalBeli = wire.tanggalBeli,
                rowVersion = v++,
                isDeleted = 0,
                isSynced = 0,
            )
            val dao = db.barangUnitDao()
            // A null result means the unit is not written and is counted as skipped. Otherwise the
            // returned entity is restamped with this note, keeping its own DO, supplier code or
            // name when the note's values are null or blank.
            val ditahan = siapkanUnitUntukDisimpan(dao, masuk)
            if (ditahan != null) {
                db.barangUnitDao().upsert(ditahan.copy(
                    noDo = noDoFinal ?: ditahan.noDo,
                    supplierKode = supplierKode.ifBlank { ditahan.supplierKode },
                    namaSupplier = supplierNamaFinal ?: ditahan.namaSupplier,
                    noTrxBeli = noTrx,
                    isDeleted = 0, isSynced = 0,
                ))
            } else {
                // The counter starts as null, so the first skip sets it to 1.
                unitDilewati.set((unitDilewati.get() ?: 0) + 1)
            }
        }

        // Barang dari keranjang (pending klien atau master) diberi stempel supplier, lalu disimpan.
        val pending = req.barangUpdates ?: emptyList()
        // When several pending items share a code, associateBy keeps the last one.
        val petaPending = pending.associateBy { it.kode }
        val kodesBarang = detailBaru.mapNotNull { it.kodeBarang?.takeIf(String::isNotBlank) }.distinct()
        val barangDariCart = kodesBarang
            .mapNotNull { kode -> (petaPending[kode] ?: db.barangDao().selectByKode(kode)?.toModel())?.stampSupplier(supplierKode) }
        // The stamped items come first, so they win over raw pending items with the same code,
        // while pending items not on the note are still saved.
        val barangUpsert = (barangDariCart + pending).distinctBy { it.kode }
        barangUpsert.forEach {
            db.barangDao().upsert(it.toEntity())
        }
        req.barangMultiPriceUpdates?.forEach { db.barangMultiPriceDao().upsert(it.toEntity()) }
        req.hargaCustomerUpdates?.let { updates ->
            val hasil = siapkanHargaCustomerMasuk(
                db,
                updates.map { it.toEntity() },
                RegistryService.isSyncedMasukHost(email),
                false,
            )
            // Only the rows that siapkanHargaCustomerMasuk accepted are written.
            if (hasil.diterima.isNotEmpty()) db.barangHargaCustomerDao().upsert(hasil.diterima)
        }

        // Bilyet Giro
        if (headEntity.metodeBayar == "bg" && !headEntity.noBG.isNullOrBlank()) {
            // The id depends only on the nota number, so saving the same nota again replaces its
            // giro record instead of adding another.
            val bgId = "BG-$noTrx"
            // The isNullOrBlank check above ensures noBG is set, so the !! below does not throw.
            // The giro nominal is the full totalBayar, not sisa.
            val noBG = headEntity.noBG
            db.bilyetGiroDao().upsert(BilyetGiroEntity(
                id = bgId, noBG = noBG!!,
                tanggalBG = headEntity.tglBG ?: tanggalStr,
                jatuhTempo = headEntity.jatuhTempoBG ?: tanggalStr,
                nominal = totalBayar, bank = headEntity.bankBG ?: "",
                namaPihak = headEntity.namaSupplier, status = "BEREDAR", arah = "KELUAR",
                sumberTipe = "PEMBELIAN", sumberNoTrx = noTrx, userId = headEntity.userId,
                rowVersion = v++, isSynced = RegistryService.isSyncedMasukHost(email),
            ))
        }

        // Potong Uang Muka (terpilih).
        if (req.selectedUangMukaIds.isNotEmpty() && sisa > 0.0) {
            val umDao = db.uangMukaSupplierDao()
            // Down payments are used in the order given until the debt is covered, and unknown ids
            // are skipped. Example: with sisa 100 and balances 60 and 80, the first is used fully
            // and 40 is taken from the second. The head keeps the sisa already saved above.
            var sisaPiut = sisa
            for (umId in req.selectedUangMukaIds) {
                if (sisaPiut <= 0.0) break
                val um = umDao.selectById(umId) ?: continue
                val potong = minOf(um.sisa, sisaPiut)
                // The last flag marks a down payment as fully used once nothing remains on it.
                umDao.updatePenggunaan(umId, um.sudahDigunakan + potong, um.sisa - potong, noTrx, um.sisa - potong <= 0.0, System.currentTimeMillis())
                sisaPiut -= potong
            }
        }

        // Hitung ulang saldo supplier; supplier lama juga bila nota pindah supplier.
        perbaruiSaldoSupplier(db, email, supplierKode)
        // When an edit moves the note to another supplier, the previous supplier's balance is
        // recomputed as well.
        if (sidLama.isNotEmpty() && sidLama != supplierKode) perbaruiSaldoSupplier(db, email, sidLama)

        // This returns the header exactly as it was written above.
        return headEntity to null
    }

    /**
     * A blank or general "000" supplier leaves the item unchanged; otherwise the supplier is set
     * and the version is taken from the current clock.
     */
    private fun BarangModel.stampSupplier(supplierKode: String): BarangModel {
        if (supplierKode.isBlank() || supplierKode == "000") return this
        return copy(supplier = supplierKode, updated = boPbSekarang(), rowVersion = System.currentTimeMillis())
    }
}
