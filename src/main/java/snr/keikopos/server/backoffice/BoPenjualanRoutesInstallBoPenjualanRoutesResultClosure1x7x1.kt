/*
 * Saves one back-office sales invoice and returns either the saved head with a null message, or a
 * null head with a rejection message. Checks that need nothing written (number reuse, mandatory
 * and open Sales Order, SIPNAP completeness) run first and return early. Next it reserves a block
 * of sync versions, builds the detail rows, and derives totals, VAT, card charge, payment, change
 * and remaining receivable, which feed the debt and credit-limit checks. After that it reverses
 * the old variant effects, computes points, and writes the head and details. Sales Order marking,
 * giro, SIPNAP and customer refresh follow.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.upsertJualDetailsWithTriggers
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.db.entities.SipnapRecordEntity
import snr.keikopos.db.maintenance.versiBlok
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.LimitPiutang
import snr.keikopos.shared.hpp.MetodeHpp
import snr.keikopos.shared.hpp.hppTerpakai
import snr.keikopos.shared.pajak.PpnNilai
import snr.keikopos.shared.pajak.pisahPpn
import snr.keikopos.shared.penjualan.MetodeBayarNota
import snr.keikopos.shared.penjualan.akunBankNota
import snr.keikopos.shared.penjualan.hitungChargeKartu
import snr.keikopos.shared.point.PointPelanggan
import snr.keikopos.shared.point.pointDidapatNota
import snr.keikopos.shared.repository.IntegritasNota
import kotlin.math.max

/**
 * Inti penyimpanan nota penjualan back-office: validasi → susun detail (HPP, harga, diskon) →
 * total, pajak, charge, bayar, kembalian → sisa piutang & limit → point → tulis head, detail,
 * efek varian, Sales Order, bilyet giro, SIPNAP, lalu perbarui point & saldo pelanggan.
 *
 * Hasil `Pair(head, null)` = sukses; `Pair(null, pesan)` = ditolak validasi.
 */
internal class BoPenjualanRoutesInstallBoPenjualanRoutesResultClosure1x7x1(
    private val req: BoPenjualanSimpanRequest,
    private val db: KeikoDatabase,
    private val setelan: Map<String, String>,
    private val perusahaan: PerusahaanEntity?,
    private val ppnRate: Double,
    private val tipePpn: String,
    private val metodeKunci: String?,
    private val email: String,
    private val metodeHpp: MetodeHpp,
) : suspend () -> Pair<JualHeadEntity?, String?> {

    /**
     * Runs as the closure body. Every early return before the head upsert leaves the database
     * untouched, and each later step reuses values computed above it.
     */
    override suspend fun invoke(): Pair<JualHeadEntity?, String?> {
        // ── Validasi head: nomor transaksi baru tidak boleh sudah terpakai di tanggal lain ──
        if (req.editNoTrx == null) {
            // Only new invoices are checked. A number already used on the same day passes because
            // bedaHari is false, so the save becomes an upsert over that row.
            val existing = db.jualDao().selectHeadByNoTrx(req.noTrx)
            if (existing != null && IntegritasNota.bedaHari(existing.tanggal, req.tanggal)) {
                return Pair(
                    null,
                    "Nomor transaksi ${req.noTrx} sudah terpakai di tanggal lain",
                )
            }
        }

        // Either setting key turns the rule on: the first needs "1", the older one needs "true".
        val wajibSalesOrder =
            setelan["penjualan.wajibSalesOrder"] == "1" || setelan["wajibSalesOrder"] == "true"
        if (req.editNoTrx == null && wajibSalesOrder) {
            if (req.sourceNoOrder.isNullOrBlank()) {
                return Pair(null, "Transaksi wajib melalui Sales Order!")
            }
        }

        if (req.editNoTrx == null && !req.sourceNoOrder.isNullOrBlank()) {
            // The source order must exist, must not be deleted, and must have status exactly
            // "OPEN". Otherwise the invoice is refused before anything is written.
            val so = db.jualOrderHeadDao().selectByNoOrder(req.sourceNoOrder!!)
            if (so == null || so.isDeleted == 1 || so.status != "OPEN") {
                return Pair(null, "Sales Order ${req.sourceNoOrder} tidak tersedia / sudah diproses")
            }
        }

        // ── Validasi SIPNAP: barang farmasi kategori NARKOTIKA/PSIKOTROPIKA wajib data SIPNAP lengkap ──
        val kategoriTerkanal = req.items.mapNotNull { it.kodeBarang }.distinct()
            .mapNotNull { kode -> db.barangFarmasiDao().selectByBarang(kode)?.let { kode to it.kategoriObat } }
            .filter { it.second == "NARKOTIKA" || it.second == "PSIKOTROPIKA" }
        // kategoriTerkanal holds one (code, category) pair per distinct item code that has a
        // pharmacy row in a controlled category. Items with no pharmacy row are skipped.
        if (kategoriTerkanal.isNotEmpty()) {
            val s = req.sipnap
            // NIK pasien harus 16 digit angka.
            val lengkap = s != null
                && s.namaPasien.isNotBlank() && Regex("^\\d{16}$").matches(s.nikPasien)
                && s.alamatPasien.isNotBlank()
                && s.namaDokter.isNotBlank() && s.noSipDokter.isNotBlank() && s.asalResep.isNotBlank()
            if (!lengkap) {
                return Pair(
                    null,
                    "Ada obat terkontrol (Narkotika/Psikotropika) — data SIPNAP wajib lengkap",
                )
            }
        }

        val tanggal = req.tanggal ?: boSekarang()
        val now = System.currentTimeMillis()

        // ── Reservasi blok versi sinkron: 1 (head) + items.size (detail) + 8 cadangan ──
        val versi = versiBlok(db, 1 + req.items.size + 8)
        // Holds the next unused version of the reserved block. nv() hands out consecutive values
        // starting at versi to each detail, the head, the Sales Order mark, the giro row and each
        // SIPNAP row, in that order.
        var nextVersi = versi
        fun nv(): Long { val v = nextVersi; nextVersi++; return v }

        // ── Detail: konversi satuan, harga per satuan dasar, HPP dari stok lokasi (fallback "TK") ──
        val detailsBaru = req.items.mapIndexed { idx, it ->
            val konversi = (it.konversi ?: 1.0).takeIf { k -> k > 0.0 } ?: 1.0
            val unitQty = it.unitQty ?: it.qty ?: 1.0
            // For 2 boxes with konversi 10, qty is 20 base units. A box price of 50000 gives harga
            // 5000 per base unit.
            val qty = unitQty * konversi
            val unitHarga = it.unitHarga ?: it.harga ?: 0.0
            val harga = boRound2(unitHarga / konversi)
            val discount = it.discount
            // The discount is per entered unit. For 2 boxes at 50000 with discount 1000,
            // subDiscount is 2000 and subTotal is 98000.
            val subDiscount = boRound2(discount * unitQty)
            val subTotal = boRound2(unitHarga * unitQty - subDiscount)
            // A blank location becomes "TK". If the chosen location has no stock row, the "TK" row
            // is tried before HPP is read.
            val lokasi = it.lokasi?.trim().takeIf { l -> !l.isNullOrBlank() } ?: "TK"
            val stock = db.stockDao().selectByKodeDanLokasi(it.kodeBarang, lokasi)
                ?: db.stockDao().selectByKodeDanLokasi(it.kodeBarang, "TK")
            val barangRow = db.barangDao().selectByKode(it.kodeBarang)
            // metodeHpp decides which of the item's HPP, the stock HPP or the last stock HPP gives
            // the unit cost. The line cost is that value times base qty.
            val hpp = hppTerpakai(metodeHpp, barangRow?.hpp.nBo(), stock?.hpp, stock?.lastHpp)
            // Without a client id the row id is built from the invoice number and position, so
            // re-saving the same item order gives the same ids.
            JualDetailEntity(
                it.id ?: "JD-${req.noTrx}-$idx",
                req.noTrx, idx, tanggal, null, it.kodeBarang, it.namaBarang ?: barangRow?.nama,
                hpp, harga, discount, qty, it.satuan ?: barangRow?.satuan,
                boRound2(hpp * qty), subTotal, subDiscount, it.bkp ?: barangRow?.bkp,
                it.pointEnabled ?: 1, it.satuan2 ?: barangRow?.satuan, konversi, lokasi,
                it.varianId, it.noBatch, it.tglExpired, it.unitId, nv(), 0, 0,
            )
        }

        // subtotal is already net of item discounts. The invoice-level discount is subtracted only
        // once, in grandTotal.
        val subtotal = boRound2(detailsBaru.sumOf { it.subTotal.nBo() })
        val totalDiscountItem = boRound2(detailsBaru.sumOf { it.subDiscount.nBo() })
        val discAkhir = req.discAkhir
        val grandTotal = boRound2(subtotal - discAkhir)

        // PPN
        val ppnAktif = perusahaan?.pkp == 1 && ppnRate > 0
        val bkpRows = detailsBaru.filter { it.bkp == 1 }
        val dasarBkp = boRound2(
            bkpRows.sumOf { it.subTotal.nBo() }
        )
        // The invoice discount is spread by the taxable share. With subtotal 100000, taxable 60000
        // and discAkhir 10000, the share is 6000 and dpp is 54000, floored at 0.
        val porsiDiscBkp = if (subtotal > 0 && dasarBkp > 0) discAkhir * (dasarBkp / subtotal) else 0.0
        val dpp = max(0.0, boRound2(dasarBkp - porsiDiscBkp))
        // When VAT is inactive, the whole dpp is kept with zero tax.
        val ppn = if (ppnAktif) pisahPpn(dpp, tipePpn, ppnRate) else PpnNilai(dpp, 0.0)
        // Only EXCLUDED VAT adds tax on top of grandTotal. Included VAT is already inside the
        // price.
        val totalSebelumCharge = if (ppnAktif && tipePpn.equals("EXCLUDED", true)) grandTotal + ppn.ppn else grandTotal

        // Charge kartu
        val chargeKartu = if (MetodeBayarNota.pakaiPanelKartu(metodeKunci)) hitungChargeKartu(totalSebelumCharge, req.chargePersen) else 0.0
        val totalBayar = totalSebelumCharge + chargeKartu

        // Bayar & kembalian
        val bayarDB = boRound2(req.cashInput + req.cardInput + req.pointInput)
        // A negative kembali means underpayment. A total of 100000 paid with 80000 gives -20000.
        val kembali = boRound2(bayarDB - totalBayar)

        val targetNoTrx = req.editNoTrx ?: req.noTrx

        // ── Sisa piutang efektif: saat edit, kurangi pelunasan yang sudah tercatat di piutang ──
        val pelunasanTercatat = if (req.editNoTrx != null)
            db.piutangDao().sumBayarPerFaktur(targetNoTrx).toDouble() else 0.0
        // Continuing the example, an edit with 5000 already settled in receivables leaves
        // sisaEfektif 15000. Overpayment gives 0.
        val sisaEfektif = max(0.0, boRound2(-kembali - pelunasanTercatat))
        // The stored cash is the cash typed in, capped at what remains of the total after card
        // and point. Any change is therefore excluded.
        val tunaiDB = max(0.0, boRound2(minOf(req.cashInput, totalBayar - req.cardInput - req.pointInput)))
        val metodeTersimpan = MetodeBayarNota.bolehDisimpan(metodeKunci, req.cardInput)
        val bankTersimpan = akunBankNota(metodeKunci, req.selectedBank, req.cardInput)

        // ── Validasi hutang & limit piutang (pelanggan UMUM tidak boleh berhutang) ──
        if (sisaEfektif > 0.0) {
            val c = db.customerDao().selectByKode(req.kodeCustomer)
            // This check runs only when something remains unpaid, so walk-in customers may still
            // pay in full or overpay.
            if (req.kodeCustomer == "000" || req.namaCustomer.equals("UMUM", ignoreCase = true)) {
                return Pair(null, "Pelanggan UMUM tidak boleh berhutang (Kurang Bayar)!")
            }
            // The limit is enforced only for new invoices with a known customer. Edits may exceed
            // it.
            if (req.editNoTrx == null && c != null &&
                LimitPiutang.melebihi(c.limitPiutang.nBo(), c.saldo.nBo(), sisaEfektif)
            ) {
                return Pair(
                    null,
                    "Limit piutang ${c.nama} terlampaui (saldo ${c.saldo.nBo()} + kurang " +
                        "$sisaEfektif > limit ${c.limitPiutang.nBo()})",
                )
            }
        }

        // ── Detail lama untuk edit ──
        val sebelumnya = db.jualDao().selectDetailsByNoTrx(targetNoTrx)
        // Efek varian/unit/batch dari detail lama dibalik sebelum detail baru ditulis.
        if (sebelumnya.isNotEmpty()) {
            // The old lines' variant, unit and batch effects are undone before the new lines apply
            // theirs, so quantities are not counted twice on edit.
            kembalikanEfekVarianUnitBatch(db, sebelumnya)
        }

        // ── Point pelanggan ──
        val customer = db.customerDao().selectByKode(req.kodeCustomer)
        // The customer is re-read here, independently of the limit check, because that check runs
        // only on underpayment.
        val anggota = PointPelanggan.anggotaEligible(
            req.kodeCustomer, customer?.nonPoint, true, customer?.pointExpired, boHariIni(),
        )
        val pointGet = if (anggota && customer != null) {
            val pk = PointPelanggan.konversiBerlaku(
                customer.pointKonversi,
                setelan["point.konversi"]?.toDoubleOrNull() ?: 0.0,
            )
            // Points use the pre-invoice-discount subtotal of lines whose pointEnabled is 1 or
            // missing, adjusted for points spent in this invoice.
            val eligibleSubtotal = detailsBaru.filter { (it.pointEnabled ?: 1) == 1 }.sumOf { it.subTotal.nBo() }
            pointDidapatNota(eligibleSubtotal, pk, req.pointInput)
        } else {
            0.0
        }

        // ── Rakit head; saat edit, id, tanggal dan jatuh tempo diambil dari head lama ──
        val s3 = if (req.editNoTrx == null) uuidNota() else (db.jualDao().selectHeadByNoTrx(req.editNoTrx)?.id ?: uuidNota())
        val s4 = targetNoTrx
        val s5 = if (req.editNoTrx == null) tanggal else (db.jualDao().selectHeadByNoTrx(req.editNoTrx)?.tanggal ?: tanggal)
        // A new invoice has no due date. An edit keeps the old one.
        val s6 = if (req.editNoTrx == null) null else db.jualDao().selectHeadByNoTrx(req.editNoTrx)?.jTempo
        // Blank giro fields are stored as null on the head.
        val noBG = req.noBG?.takeIf { it.isNotBlank() }
        val tglBG = req.tglBG?.takeIf { it.isNotBlank() }
        val jatuhTempoBG = req.jatuhTempoBG?.takeIf { it.isNotBlank() }
        val bankBG = req.bankBG?.takeIf { it.isNotBlank() }
        val userId = req.userId
        // The head takes its version after all details, so its version is higher than any detail
        // version of this save.
        val element = nv()
        val syncedMasukHost = RegistryService.isSyncedMasukHost(email)

        // total is grandTotal plus charge. Tax added on top under EXCLUDED is counted only in
        // totalBayar.
        val head = JualHeadEntity(
            id = s3, noTrx = s4, tanggal = s5, jTempo = s6,
            noOrder = req.sourceNoOrder, customer = req.kodeCustomer, namaCustomer = req.namaCustomer,
            total = boRound2(grandTotal + chargeKartu),
            discount = totalDiscountItem,
            discAkhir = discAkhir,
            charge = chargeKartu,
            bayar = bayarDB,
            sisa = sisaEfektif,
            sisaFaktur = sisaEfektif, lunas = if (sisaEfektif <= 0.0) 1 else 0,
            tunai = tunaiDB,
            nonTunai = req.cardInput, bank = bankTersimpan,
            pointPay = req.pointInput, pointGet = pointGet, change = max(0.0, kembali),
            dpp = dpp, ppnRate = if (ppnAktif) ppnRate else 0.0, ppnAmount = ppn.ppn, tipePpn = tipePpn,
            totalBayar = totalBayar,
            metodeBayar = metodeTersimpan,
            noBG = noBG, tglBG = tglBG, jatuhTempoBG = jatuhTempoBG, bankBG = bankBG,
            userId = userId,
            rowVersion = element, isDeleted = 0,
            isSynced = syncedMasukHost,
        )

        // ── Tulis head & detail ──
        val customerLama = if (req.editNoTrx == null) null else db.jualDao().selectHeadByNoTrx(req.editNoTrx)?.customer
        // customerLama is read before this upsert, so it still holds the customer of the old head.
        db.jualDao().upsertHead(head)
        // Receives both the new and previous details, so stock and item changes can be reconciled
        // against the old lines.
        upsertJualDetailsWithTriggers(
            detailsBaru,
            sebelumnya,
            db.jualDao(),
            db.stockDao(),
            db.barangDao(),
            db.barangUnitDao(),
        )

        // Efek varian/unit/batch dari detail baru.
        terapkanEfekVarianUnitBatch(db, detailsBaru)

        // Tandai Sales Order sumber sebagai terkirim
        if (req.editNoTrx == null && !req.sourceNoOrder.isNullOrBlank()) {
            // Links the order to this invoice and takes the next version. The result is the number
            // of updated rows.
            val updated = db.jualOrderHeadDao().markTerkirim(
                req.sourceNoOrder!!, targetNoTrx, boSekarang(), nv(),
            )
            // Anything other than exactly one updated row returns a rejection, but the head,
            // details and variant effects above are already written by then.
            if (updated != 1) {
                return Pair(null, "Gagal menandai Sales Order ${req.sourceNoOrder} sebagai TERKIRIM")
            }
        }

        // BilyetGiro
        if (metodeKunci == "bg" && !req.noBG.isNullOrBlank()) {
            // The id depends only on the nota number, so saving the same nota again replaces its
            // giro row instead of adding another.
            val s3Bg = "BG-$targetNoTrx"
            // The giro amount is the card input, and the row is stored as incoming and
            // outstanding.
            val entity = BilyetGiroEntity(
                id = s3Bg, noBG = req.noBG!!, tanggalBG = req.tglBG ?: "", jatuhTempo = req.jatuhTempoBG ?: "",
                nominal = req.cardInput, bank = req.bankBG ?: "", namaPihak = req.namaCustomer,
                status = "BEREDAR", arah = "MASUK", sumberTipe = "PENJUALAN", sumberNoTrx = targetNoTrx,
                userId = req.userId, rowVersion = nv(),
                isSynced = RegistryService.isSyncedMasukHost(email),
            )
            db.bilyetGiroDao().upsert(entity)
        }

        // SIPNAP
        if (kategoriTerkanal.isNotEmpty() && req.sipnap != null) {
            val s1 = req.sipnap
            // One record per controlled code, filled from the first detail with that code. The
            // uniqueId uses req.noTrx, while idTransaksiLokal uses targetNoTrx.
            for ((kode, kategori) in kategoriTerkanal) {
                val d = detailsBaru.find { it.kodeBarang == kode }
                val entity = SipnapRecordEntity(
                    uniqueId = "SPN-${req.noTrx}-$kode", idTransaksiLokal = targetNoTrx, tanggal = tanggal,
                    kodeBarang = kode, namaBarang = d?.namaBarang,
                    kategoriObat = kategori,
                    noBatch = d?.noBatch, tglExpired = d?.tglExpired, qty = d?.qty, satuan = d?.satuan,
                    hargaJual = d?.harga, subTotal = d?.subTotal,
                    namaPasien = s1.namaPasien, nikPasien = s1.nikPasien, alamatPasien = s1.alamatPasien,
                    namaDokter = s1.namaDokter, nipDokter = s1.noSipDokter, asalResep = s1.asalResep,
                    nextVersion = nv(),
                    synced = RegistryService.isSyncedMasukHost(email),
                )
                db.sipnapDao().upsert(entity)
            }
        }

        // Runs after every write so the customer's points and balance reflect this invoice.
        perbaruiPointDanSaldoCustomer(db, email, req.kodeCustomer)

        // Saat edit mengganti pelanggan, point & saldo pelanggan lama juga diperbarui.
        if (customerLama != null && customerLama != req.kodeCustomer) {
            // Without this, the customer who lost the invoice would keep its points and
            // receivable.
            perbaruiPointDanSaldoCustomer(db, email, customerLama)
        }
        // The returned head is the object that was upserted, not a fresh read from the database.
        return Pair(head, null)
    }
}
