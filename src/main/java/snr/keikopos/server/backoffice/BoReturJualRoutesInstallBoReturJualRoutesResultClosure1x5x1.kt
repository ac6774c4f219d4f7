/*
 * Saves one sales return (retur jual) under a given transaction number and returns the stored head
 * or an error message. It builds detail rows from the request, then checks item codes against
 * master data and returned quantities against the original invoice. It computes tax and payment
 * totals and undoes the receivable effect of any live previous head. It then writes the head and
 * details and applies stock and unit/variant/batch effects, an optional invoice offset and an
 * optional giro record. Any failed check returns before anything is written, so on an error only
 * the database reads have run.
 */
package snr.keikopos.server.backoffice

import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.terapkanUnitVarianBatchReturJual
import snr.keikopos.db.dao.upsertReturJualDetailsWithTriggers
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.db.entities.ReturJualDetailEntity
import snr.keikopos.db.entities.ReturJualHeadEntity
import snr.keikopos.db.maintenance.versiBlok
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.pajak.pisahPpn
import snr.keikopos.shared.repository.IntegritasNota
import snr.keikopos.shared.repository.metodePotongNota

/**
 * Runs as a suspending block that yields (head, null) on success or (null, message) on rejection.
 * The customerSebelumEdit reference is an output: the caller reads the previous customer from it
 * after invoking.
 */
internal class BoReturJualRoutesInstallBoReturJualRoutesResultClosure1x5x1(
    private val db: KeikoDatabase,
    private val noTrx: String,
    private val req: BoReturJualSimpanRequest,
    private val metodeBayar: String?,
    private val customerSebelumEdit: AtomicReference<String?>,
    private val email: String,
    private val noFakturPotong: String?,
) : suspend () -> Pair<ReturJualHeadEntity?, String?> {

    override suspend fun invoke(): Pair<ReturJualHeadEntity?, String?> {
        val existing =
            db.returJualDao().selectHeadByNoTrx(noTrx)
        // A transaction number that already exists is accepted only on the same day, which makes
        // the save an edit; a different day is refused.
        if (existing != null && IntegritasNota.bedaHari(existing.tanggal, req.tanggal)) {
            return null to "Nomor transaksi $noTrx sudah terpakai di tanggal lain"
        }
        val detailBaru =
            req.items.mapIndexed { idx, item ->
                val konversi = if (item.konversi > 0) item.konversi else 1.0
                // Missing input-unit values are rebuilt from base-unit values. For example, qty 24
                // with konversi 12 gives qtyInput 2.
                val qtyInput = if (item.qtyInput != 0.0) item.qtyInput else item.qty / konversi
                val hargaInput = if (item.hargaPerSatuanInput != 0.0) item.hargaPerSatuanInput else item.harga * konversi
                // Quantity and price are stored per base unit. With konversi 12, qtyInput 2 and
                // hargaInput 24000, qty is 24, harga is 2000 and subTotal is 48000.
                val qty = boRjRound2(qtyInput * konversi)
                val harga = if (konversi > 0) hargaInput / konversi else hargaInput
                val subTotal = boRjRound2(harga * qty)
                // A blank or missing location defaults to "TK", and that value is also used for
                // the stock lookup below.
                val lokasi = item.lokasi?.trim()?.takeIf { it.isNotEmpty() } ?: "TK"
                // Without an explicit HPP, fall back to the stock row (by code+location, then by combined id).
                val hpp = when {
                    item.hpp > 0 -> item.hpp
                    else -> {
                        val stokRow =
                            db.stockDao().selectByKodeDanLokasi(item.kodeBarang, lokasi)
                                ?: db.stockDao().selectById(item.kodeBarang + lokasi)
                        stokRow?.hpp ?: 0.0
                    }
                }
                ReturJualDetailEntity(
                    id = UUID.randomUUID().toString(),
                    noTrx = noTrx,
                    idx = idx,
                    tanggal = req.tanggal?.trim()?.takeIf { it.isNotBlank() } ?: boRjSekarang(),
                    kodeBarang = item.kodeBarang.trim(),
                    namaBarang = item.namaBarang,
                    qty = qty,
                    satuan = item.satuan,
                    harga = boRjRound2(harga),
                    subHarga = subTotal,
                    keterangan = item.keterangan?.trim()?.takeIf { it.isNotEmpty() },
                    lokasi = lokasi,
                    noBatch = item.noBatch,
                    varianId = item.varianId,
                    unitId = item.unitId,
                    hpp = boRjRound2(hpp * qty),
                    bkp = if (item.bkp) 1 else 0,
                    satuan2 = item.satuan2,
                    konversi = konversi,
                    rowVersion = 0L,
                    isDeleted = 0,
                    isSynced = 0,
                )
            }
        // Every distinct, non-blank code is checked against the item master. The message lists at
        // most three of the unknown codes.
        val kodeTidakDikenal = detailBaru
            .map { it.kodeBarang }
            .filterNotNull()
            .distinct()
            .filter { kode ->
                kode.isNotBlank() && db.barangDao().selectByKode(kode) == null
            }
        if (kodeTidakDikenal.isNotEmpty()) {
            return null to "Kode barang tidak terdaftar di Master Barang: ${kodeTidakDikenal.take(3).joinToString(", ")}"
        }
        // Returned quantity per unit may not exceed the quantity sold on the original invoice.
        val batasPerUnit = HashMap<String, Double>().apply {
            // Sold quantities are summed per "unitId|kodeBarang" key, with missing parts becoming
            // empty strings, so repeated rows add together.
            req.barisNotaAsal.forEach { b ->
                val kunci = "${b.unitId?.trim().orEmpty()}|${b.kodeBarang?.trim().orEmpty()}"
                put(kunci, (getOrDefault(kunci, 0.0) + b.qty))
            }
        }
        val totalPerUnit = HashMap<String, Double>().apply {
            // Rows without a unitId are left out of the totals, so their quantities are never
            // checked against the invoice.
            detailBaru.filter { !it.unitId.isNullOrBlank() }.forEach { d ->
                val kunci = "${d.unitId?.trim()}|${d.kodeBarang?.trim()}"
                put(kunci, (getOrDefault(kunci, 0.0) + (d.qty ?: 0.0)))
            }
        }
        val melebihi = totalPerUnit.filter { (kunci, total) ->
            val batas = batasPerUnit[kunci] ?: 0.0
            // A key with no positive limit from the invoice is not checked. The 0.0001 tolerance
            // absorbs rounding: with a limit of 5, a total of 5.00005 passes but 5.01 fails.
            batas > 0 && total > batas + 0.0001
        }.keys
        if (melebihi.isNotEmpty()) {
            return null to "Qty retur melebihi qty pada nota asal (unit: ${melebihi.take(3).joinToString(", ")}). Retur tidak boleh lebih banyak daripada yang dijual di nota itu."
        }
        val grandTotal = boRjRound2(detailBaru.sumOf { nRj(it.subHarga) })
        val tipePpn = req.tipePpn?.trim()?.takeIf { it.isNotBlank() } ?: "EXCLUDED"
        val ppnRate = nRj(req.ppnRate)
        val dpp =
            if (tipePpn == "NON_PPN") 0.0
            else
                boRjRound2(detailBaru.filter { it.bkp == 1 }.sumOf { nRj(it.subHarga) })
        val ppnAmount =
            if (tipePpn == "NON_PPN" || ppnRate <= 0) 0.0
            else pisahPpn(dpp, tipePpn, ppnRate).ppn
        // INCLUDED tax already sits inside the line prices, so only the other types add it. For
        // example, EXCLUDED with a grandTotal of 100000 and ppn of 11000 gives 111000.
        val totalBayar =
            when (tipePpn.trim().uppercase(Locale.ROOT)) {
                "INCLUDED", "NON_PPN" -> grandTotal
                else -> boRjRound2(grandTotal + ppnAmount)
            }
        val potongNota = metodePotongNota(metodeBayar)
        // When the method offsets against an invoice, no cash is recorded. Negative cash or
        // non-cash inputs are clamped to zero.
        val tunaiFinal = if (potongNota) 0.0 else nRj(req.tunai).coerceAtLeast(0.0)
        val nonTunaiFinal = nRj(req.nonTunai).coerceAtLeast(0.0)
        val headLama = existing?.takeIf { it.isDeleted == 0 }
        val customerLama = headLama?.customer?.trim().orEmpty()
        // This is always set, and it is empty when there was no previous head or that head was
        // soft-deleted.
        customerSebelumEdit.set(customerLama)
        if (headLama != null)
            // Only a live previous head is passed, with kurangi = false, and this happens before
            // it is overwritten, so the call sees the old customer and amounts.
            terapkanPiutangReturJualRj(db, email, headLama, kurangi = false)
        val tanggalNota =
            req.tanggal?.trim()?.takeIf { it.isNotBlank() } ?: boRjSekarang()
        var versi =
            versiBlok(db, 1 + detailBaru.size + 8)
        val headEntity =
            ReturJualHeadEntity(
                id = headLama?.id ?: noTrx,
                noTrx = noTrx,
                tanggal = tanggalNota,
                userId = req.userId,
                customer = req.customer.trim().takeIf { it.isNotEmpty() },
                namaCustomer = req.namaCustomer?.trim()?.takeIf { it.isNotEmpty() },
                nominal = totalBayar,
                dpp = boRjRound2(dpp),
                ppnRate = if (tipePpn == "NON_PPN" || ppnRate <= 0) 0.0 else ppnRate,
                ppnAmount = boRjRound2(ppnAmount),
                tunai = tunaiFinal,
                nonTunai = nonTunaiFinal,
                bank = req.bank,
                rowVersion = versi++,
                isDeleted = 0,
                isSynced = RegistryService.isSyncedMasukHost(email),
                metodeBayar = metodeBayar,
                noBG = req.noBG,
                tglBG = req.tglBG,
                jatuhTempoBG = req.jatuhTempoBG,
                bankBG = req.bankBG,
                noFakturPotong = if (potongNota) noFakturPotong else null,
                nominalPotong = null,
            )
        db.returJualDao().upsertHead(headEntity)
        val detailTertulis =
            run {
                // Detail rows get their own versiBlok result, numbered upward in idx order.
                val versiDetail = versiBlok(db, detailBaru.size)
                var vd = versiDetail
                detailBaru.map { it.copy(rowVersion = vd++) }
            }
        // The new rows go through the trigger-aware upsert with an empty second list.
        upsertReturJualDetailsWithTriggers(
            detailTertulis,
            emptyList(),
            db.returJualDao(),
            db.stockDao(),
            db.barangDao(),
        )
        terapkanUnitVarianBatchReturJual(
            detailTertulis,
            db.barangUnitDao(),
            db.barangVarianDao(),
            db.batchStockDao(),
            db.stockDao(),
        )
        if (potongNota && noFakturPotong != null) {
            // A non-null delta rewrites the head with nominalPotong set to -delta. The new
            // rowVersion is at least one above the head's and never below the current time, and
            // isSynced is reset to 0. A null result leaves nominalPotong null.
            terapkanPotongNotaJualRj(
                db,
                email,
                noFakturPotong,
                totalBayar,
                kurangi = true,
            )?.let { delta ->
                val nominalPotongFinal = -delta
                db.returJualDao()
                    .upsertHead(
                        headEntity.copy(
                            nominalPotong = nominalPotongFinal,
                            rowVersion = maxOf(System.currentTimeMillis(), headEntity.rowVersion + 1),
                            isSynced = 0,
                        ),
                    )
            }
        }
        // A giro record is written only for method "bg" with a non-blank number. Missing giro
        // dates fall back to the return date, and a missing bank becomes an empty string.
        if (metodeBayar == "bg" && !req.noBG.isNullOrBlank())
            db.bilyetGiroDao()
                .upsert(
                    BilyetGiroEntity(
                        id = UUID.randomUUID().toString(),
                        noBG = req.noBG!!,
                        tanggalBG = req.tglBG ?: tanggalNota,
                        jatuhTempo = req.jatuhTempoBG ?: tanggalNota,
                        nominal = totalBayar,
                        bank = req.bankBG ?: "",
                        namaPihak = req.namaCustomer,
                        status = "BEREDAR",
                        arah = "KELUAR",
                        sumberTipe = "RETUR_JUAL",
                        sumberNoTrx = noTrx,
                        userId = req.userId,
                        rowVersion = versi++,
                        isSynced = RegistryService.isSyncedMasukHost(email),
                    ),
                )
        // The returned head is the first version written, so its nominalPotong is null even when
        // the offset update ran.
        return headEntity to null
    }
}
