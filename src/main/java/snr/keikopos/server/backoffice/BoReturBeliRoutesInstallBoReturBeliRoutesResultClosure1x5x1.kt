/*
 * Saves a purchase return as a suspend closure that returns either the saved head with a null
 * message or a null head with an error message. Validation runs first and returns before any
 * write: the transaction number must not be in use on another day, every item code must exist in
 * the item master, and per-unit return quantities must not exceed the original note. It then
 * builds base-unit detail rows and computes DPP, PPN and the refund total. After that it writes
 * the head and details with reserved row versions and runs the stock, unit, variant and batch
 * updates. It ends with the optional note deduction, the optional bilyet giro record and the
 * supplier balance refresh.
 */
package snr.keikopos.server.backoffice

import java.util.UUID
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.terapkanUnitVarianBatchReturBeli
import snr.keikopos.db.dao.upsertReturBeliDetailsWithTriggers
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.db.entities.ReturBeliDetailEntity
import snr.keikopos.db.entities.ReturBeliHeadEntity
import snr.keikopos.db.maintenance.versiBlok
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.pajak.pisahPpn
import snr.keikopos.shared.repository.IntegritasNota
import snr.keikopos.shared.repository.metodePotongNota

/**
 * Every constructor value is fixed per call, so each invocation saves the same request again under
 * the same noTrx.
 */
internal class BoReturBeliRoutesInstallBoReturBeliRoutesResultClosure1x5x1(
    private val db: KeikoDatabase,
    private val noTrx: String,
    private val req: BoReturBeliSimpanRequest,
    private val metodeBayar: String?,
    private val email: String,
    private val noFakturPotong: String?
) : suspend () -> Pair<ReturBeliHeadEntity?, String?> {

    override suspend fun invoke(): Pair<ReturBeliHeadEntity?, String?> {
        val edit = db.returBeliDao().selectHeadByNoTrx(noTrx)
        // This check uses the stored row even when it is marked deleted, so a deleted number still
        // cannot be reused on a different day.
        if (edit != null && IntegritasNota.bedaHari(edit.tanggal, req.tanggal)) {
            return null to "Nomor transaksi $noTrx sudah terpakai di tanggal lain"
        }

        val newDetails = req.items.mapIndexed { index, it ->
            val unitVal = if (it.konversi > 0) it.konversi else 1.0
            val qtyInput = if (it.qtyInput != 0.0) it.qtyInput else (it.qty / unitVal)
            val hargaInput = if (it.hargaPerSatuanInput != 0.0) it.hargaPerSatuanInput else (it.harga * unitVal)
            val qtyDasar = boRbRound2(qtyInput * unitVal)
            val hargaDasar = if (unitVal > 0) (hargaInput / unitVal) else hargaInput
            val subHarga = boRbRound2(hargaDasar * qtyDasar)
            // A null or blank location falls back to the literal "TK", and that same value is used
            // for the HPP lookup below.
            val lokasiDetail = it.lokasi?.trim()?.ifBlank { null } ?: "TK"
            // HPP dari input; bila kosong diambil dari stok di lokasi ini.
            val hargaBeli = if (it.hpp > 0) it.hpp else {
                // The lookup tries the code-and-location query first, then a stock id made of the
                // code and location joined together, and uses 0.0 only if both miss.
                db.stockDao().selectByKodeDanLokasi(it.kodeBarang, lokasiDetail)?.hpp
                    ?: db.stockDao().selectById("${it.kodeBarang}$lokasiDetail")?.hpp
                    ?: 0.0
            }
            ReturBeliDetailEntity(
                id = UUID.randomUUID().toString(),
                noTrx = noTrx,
                idx = index,
                tanggal = req.tanggal?.trim()?.ifBlank { null } ?: boRbSekarang(),
                kodeBarang = it.kodeBarang.trim(),
                namaBarang = it.namaBarang,
                qty = qtyDasar,
                satuan = it.satuan,
                harga = boRbRound2(hargaDasar),
                hpp = hargaBeli,
                subHarga = subHarga,
                keterangan = it.keterangan?.trim()?.ifBlank { null },
                lokasi = lokasiDetail,
                noBatch = it.noBatch,
                varianId = it.varianId,
                unitId = it.unitId,
                bkp = if (it.bkp) 1 else 0,
                satuan2 = it.satuan2,
                konversi = unitVal,
                rowVersion = 0L,
                isDeleted = 0,
                isSynced = 0
            )
        }

        // Each distinct code is looked up once; the error message shows at most three unknown
        // codes.
        val kodeTakKenal = newDetails.mapNotNull { it.kodeBarang }
            .filter { !it.isNullOrBlank() }
            .distinct()
            .filter { db.barangDao().selectByKode(it) == null }
        if (kodeTakKenal.isNotEmpty()) {
            return null to "Kode barang tidak terdaftar di Master Barang: ${kodeTakKenal.take(3).joinToString(", ")}"
        }

        // Keys have the form "unitId|kodeBarang", and quantities on the original note are summed
        // per key.
        val batasNotaAsal = req.barisNotaAsal.groupBy { (it.unitId?.trim() ?: "") + "|" + (it.kodeBarang?.trim() ?: "") }
            .mapValues { (_, v) -> v.sumOf { it.qty } }
        // Lines without a unitId are left out here, so the original-note limit applies only to
        // unit-tagged lines.
        val qtyReturPerUnit = newDetails.filter { !it.unitId.isNullOrBlank() }
            .groupByTo(HashMap()) { "${it.unitId?.trim()}|${it.kodeBarang?.trim()}" }
            .mapValues { (_, v) -> v.sumOf { it.qty ?: 0.0 } }
        val melebihi = qtyReturPerUnit.filter { (key, qtyRetur) ->
            val batas = batasNotaAsal[key] ?: 0.0
            // A key with no positive limit is never rejected; the 0.0001 margin absorbs
            // floating-point rounding in the sums.
            batas > 0 && qtyRetur > batas + 0.0001
        }.keys
        if (melebihi.isNotEmpty()) {
            return null to "Qty retur melebihi qty pada nota asal (unit: ${melebihi.take(3).joinToString(", ")}). Retur tidak boleh lebih banyak daripada yang dibeli di nota itu."
        }

        val totalRetur = boRbRound2(newDetails.sumOf { nRb(it.subHarga) })

        val skemaPajak = req.tipePpn?.trim()?.ifBlank { null } ?: "EXCLUDED"
        val isPkp = req.pkpAktif
        val effectivePpnRate = if (isPkp) nRb(req.ppnRate) else 0.0

        // DPP adds up only lines flagged bkp = 1 and is always zero under NON_PPN, even when
        // totalRetur is positive.
        val dppRetur = when {
            skemaPajak == "NON_PPN" -> 0.0
            else -> boRbRound2(newDetails.filter { (it.bkp ?: 0) == 1 }.sumOf { nRb(it.subHarga) })
        }
        // PPN is taken only for a PKP request outside NON_PPN with a positive rate; pisahPpn
        // splits it according to the scheme.
        val nominalPpnRetur = if (isPkp && skemaPajak != "NON_PPN" && effectivePpnRate > 0) {
            pisahPpn(dppRetur, skemaPajak, effectivePpnRate).ppn
        } else 0.0

        val potongPpnRetur = !isPkp && req.potongPpnNonPkp
        val tarifPotongEffective = tarifPotongPpnRb(req.ppnReturRate)
        // Example at a rate of 11: a 111000 line becomes 111000 / 1.11 = 100000; each line is
        // rounded before the sum is rounded.
        val totalExclusive = if (potongPpnRetur) {
            // Non-PKP dengan potong PPN: PPN dikeluarkan dari tiap baris.
            boRbRound2(newDetails.sumOf { d ->
                val sub = nRb(d.subHarga)
                boRbRound2(sub / (1 + tarifPotongEffective / 100.0))
            })
        } else totalRetur
        // Branch order matters: non-PKP always uses totalExclusive, and PPN is added only for
        // EXCLUDED-style schemes when ppnIkutDiretur is set.
        val uangIkutDikembalikan = when {
            !isPkp -> totalExclusive
            skemaPajak == "INCLUDED" || skemaPajak == "NON_PPN" -> totalRetur
            req.ppnIkutDiretur -> boRbRound2(totalRetur + nominalPpnRetur)
            else -> totalRetur
        }

        val potongNota = metodePotongNota(metodeBayar)
        // Under note deduction, cash is forced to 0; otherwise negative cash and non-cash are
        // clamped to 0.
        val finalTunai = if (potongNota) 0.0 else nRb(req.tunai).coerceAtLeast(0.0)
        val finalNonTunai = nRb(req.nonTunai).coerceAtLeast(0.0)
        // A deleted earlier row is treated like a new save, so its id is not reused and its debt
        // effect is not applied again.
        val headEdit = edit?.takeIf { it.isDeleted == 0 }
        val oldSupplierId = headEdit?.supplier?.trim().orEmpty()
        // This runs before the new head is written because it needs the old head's values.
        if (headEdit != null) terapkanHutangReturBeliRb(db, email, headEdit, false)

        val nowTgl = req.tanggal?.trim()?.ifBlank { null } ?: boRbSekarang()

        // Pesan satu blok versi: head, semua detail, dan 8 cadangan.
        val totalVersions = 1 + newDetails.size + 8
        // The head takes the first version from this block, and the bilyet giro record takes the
        // next one.
        var nextVer = versiBlok(db, totalVersions)

        val headId = headEdit?.id ?: noTrx
        val head = ReturBeliHeadEntity(
            id = headId,
            noTrx = noTrx,
            tanggal = nowTgl,
            supplier = req.supplier.trim().ifBlank { null },
            namaSupplier = req.namaSupplier?.trim()?.ifBlank { null },
            total = uangIkutDikembalikan,
            dpp = boRbRound2(dppRetur),
            ppnRate = if (isPkp && skemaPajak != "NON_PPN" && effectivePpnRate > 0) effectivePpnRate else 0.0,
            ppnAmount = boRbRound2(nominalPpnRetur),
            tunai = finalTunai,
            nonTunai = finalNonTunai,
            bank = req.bank,
            nominalPotong = 0.0,
            userId = req.userId,
            rowVersion = nextVer++,
            isDeleted = 0,
            isSynced = RegistryService.isSyncedMasukHost(email),
            tipePpn = skemaPajak,
            metodeBayar = metodeBayar,
            noBG = req.noBG,
            tglBG = req.tglBG,
            jatuhTempoBG = req.jatuhTempoBG,
            bankBG = req.bankBG,
            noFakturPotong = if (potongNota) noFakturPotong else null,
        )
        db.returBeliDao().upsertHead(head)

        // Details get their own block, and each row takes the next consecutive version in list
        // order.
        val versiDetail = versiBlok(db, newDetails.size)
        var vd = versiDetail
        val detailTertulis = newDetails.map { it.copy(rowVersion = vd++) }
        upsertReturBeliDetailsWithTriggers(
            detailTertulis,
            emptyList(),
            db.returBeliDao(),
            db.stockDao(),
            db.barangDao()
        )
        terapkanUnitVarianBatchReturBeli(
            detailTertulis,
            db.barangUnitDao(),
            db.barangVarianDao(),
            db.batchStockDao(),
            db.stockDao()
        )

        // This runs after the details are written; when it returns an amount, the head is
        // rewritten with a version above both the current millis and its own, and marked unsynced.
        if (noFakturPotong != null && potongNota) {
            val nominalAdjust = terapkanHutangReturBeliRb(db, email, head, true)
            if (nominalAdjust != null) {
                db.returBeliDao().upsertHead(
                    head.copy(
                        rowVersion = maxOf(System.currentTimeMillis(), head.rowVersion + 1),
                        isSynced = 0,
                        nominalPotong = nominalAdjust
                    )
                )
            }
        }

        // The giro id is derived from noTrx, so saving the same transaction again overwrites one
        // record instead of adding another.
        if (metodeBayar == "bg" && !req.noBG.isNullOrBlank()) {
            val bgEntity = BilyetGiroEntity(
                id = "BG-$noTrx",
                noBG = req.noBG!!,
                tanggalBG = req.tglBG ?: nowTgl,
                jatuhTempo = req.jatuhTempoBG ?: nowTgl,
                nominal = uangIkutDikembalikan,
                bank = req.bankBG ?: "",
                namaPihak = req.namaSupplier,
                status = "BEREDAR",
                arah = "MASUK",
                sumberTipe = "RETUR_BELI",
                sumberNoTrx = noTrx,
                userId = req.userId,
                rowVersion = nextVer++,
                isSynced = RegistryService.isSyncedMasukHost(email)
            )
            db.bilyetGiroDao().upsert(bgEntity)
        }
        perbaruiSaldoSupplier(db, email, req.supplier.trim())
        // When the supplier has changed, the previous supplier's balance is recomputed as well.
        if (oldSupplierId.isNotEmpty() && oldSupplierId != req.supplier.trim()) {
            perbaruiSaldoSupplier(db, email, oldSupplierId)
        }
        return head to null
    }
}
