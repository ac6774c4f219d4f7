/*
 * Turns a tenant's sales, purchases, operating costs, cash in and out, payables, expedition
 * payables, receivables, returns, supplier advances and stock opname records for a date range into
 * automatic daily journal heads, and registers the routes under /api/bo/proses-jurnal.
 * bangunJurnalPeriode first checks that each required account function with a mapping points at a
 * non-deleted CoA code, and stops with the offending mappings if one does not. It then reads most
 * modules for the whole period up front, reads sales and purchases day by day, and calls one
 * pjProses function per module for each day. Every pjProses function gets the same PJBangunCtx for
 * account lookups and appends to the same output list, so module order decides journal order.
 * Failures are collected as message strings and never stop the remaining days or modules. Small
 * pure helpers split amounts into cash, bank, BG, PPN and cost parts.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.BadContentTypeFormatException
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readBuffer
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.BiayaOperasionalEntity
import snr.keikopos.db.entities.HutangEntity
import snr.keikopos.db.entities.HutangExpedisiEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.KasKeluarEntity
import snr.keikopos.db.entities.KasMasukEntity
import snr.keikopos.db.entities.PiutangEntity
import snr.keikopos.db.entities.ReturBeliDetailEntity
import snr.keikopos.db.entities.ReturBeliHeadEntity
import snr.keikopos.db.entities.ReturJualHeadEntity
import snr.keikopos.db.entities.StockOpnameEntity
import snr.keikopos.db.entities.UangMukaSupplierEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.pajak.nilaiPenjualanNota

// Fungsi akun yang harus terpetakan sebelum proses jurnal dijalankan.
internal val FUNGSI_AKUN_PROSES_JURNAL = setOf(
    "KAS",
    "KAS_MASUK",
    "KAS_KELUAR",
    "BANK",
    "BG_BEREDAR",
    "PERSEDIAAN",
    "STOCK_BARANG_JADI",
    "STOCK_BAHAN_BAKU",
    "HPP",
    "BY_STOK",
    "PENJUALAN",
    "PIUTANG",
    "HUTANG",
    "HUTANG_PPN",
    "HUTANG_PPH23",
    "HUTANG_EXPEDISI",
    "UANG_MUKA_SUPPLIER",
    "BY_OPERASIONAL",
    "CHARGE_KARTU",
    "BIAYA_POINT_MEMBER"
)

private const val PJ_BATAS_BACA = 100_000

/**
 * Twelve (value, label) pairs with identical halves. Each first string matches the first argument
 * that one of the pjProses functions below passes to head(), such as "Hutang Expedisi" for the
 * expedition payable journal.
 */
internal val JENIS_PROSES_JURNAL = listOf(
    "Penjualan" to "Penjualan",
    "Pembelian" to "Pembelian",
    "Biaya Operasional" to "Biaya Operasional",
    "Kas Keluar" to "Kas Keluar",
    "Kas Masuk" to "Kas Masuk",
    "Hutang" to "Hutang",
    "Hutang Expedisi" to "Hutang Expedisi",
    "Piutang" to "Piutang",
    "Retur Jual" to "Retur Jual",
    "Retur Beli" to "Retur Beli",
    "Uang Muka Supplier" to "Uang Muka Supplier",
    "Stock Opname" to "Stock Opname"
)

/**
 * Decodes JSON while skipping properties that the target classes do not declare, instead of
 * failing on them.
 */
internal val boProsesJurnalJson = Json {
    ignoreUnknownKeys = true
}

// Mengembalikan tanggal yyyy-MM-dd (10 karakter pertama) bila valid, selain itu null.
internal fun pjTanggal10(tanggal: String?): String? {
    // Null input becomes an empty string and fails the length check. Anything longer, such as a
    // timestamp with a time part, is cut to its first 10 characters before parsing.
    val sepuluh = tanggal?.trim()?.take(10) ?: ""
    if (sepuluh.length != 10) return null
    return try {
        // Parsing in ISO yyyy-MM-dd form only validates the text: an impossible month or day
        // throws and yields null. The value returned is the trimmed text itself, not a reformatted
        // date.
        LocalDate.parse(sepuluh)
        sepuluh
    } catch (e: Exception) {
        null
    }
}

// Daftar hari (inklusif) dari tanggal awal sampai tanggal akhir.
internal fun pjHariPeriode(dari: String, sampai: String): List<String> {
    // Both arguments must already be valid yyyy-MM-dd strings, because LocalDate.parse throws on
    // anything else. Values checked by pjTanggal10 meet this.
    val f = LocalDate.parse(dari)
    val t = LocalDate.parse(sampai)
    // Adds 1 so both ends count: the same date for both arguments gives one day, and a sampai one
    // day after dari gives two.
    val jumlah = ChronoUnit.DAYS.between(f, t) + 1L
    // An end before the start makes the count zero or negative, which yields an empty list rather
    // than a reversed range.
    if (jumlah < 1L) return emptyList()
    return (0 until jumlah).map { f.plusDays(it).toString() }
}

/**
 * Every endpoint below is mounted under this prefix, so /preview is reached as
 * /api/bo/proses-jurnal/preview.
 */
fun Route.installBoProsesJurnalRoutes(registryService: RegistryService) {
    route("/api/bo/proses-jurnal") {
        installBoProsesJurnalRoutesEndpoints(registryService)
    }
}

// Mengambil kode bank dari teks berformat "KODE - Nama".
private fun pjExtractBankKode(bank: String?): String {
    // Null, empty or whitespace-only input gives an empty string. Several builders replace that
    // with the cash account, and the Kas Keluar and Kas Masuk builders replace it with their
    // default account.
    if (bank.isNullOrBlank()) return ""
    val idx = bank.indexOf(" - ")
    // Only a separator after at least one character counts: "ABC - Bank X" gives "ABC". Text
    // without " - ", or starting with it, is returned whole, trimmed.
    return if (idx > 0) bank.substring(0, idx).trim() else bank.trim()
}

// Membentuk nomor jurnal harian: AUTOyyMMdd-suffix[-seq].
internal fun pjIdHarian(hariKe: String, suffix: String, seq: Int = 0): String {
    // Takes the date part and splits it on dashes. Only a three-part value with a four-digit year
    // is rebuilt as yyMMdd, with month and day zero-padded.
    val bagian = hariKe.trim().take(10).split("-")
    val kodeHari = if (bagian.size == 3 && bagian[0].length == 4) {
        bagian[0].takeLast(2) + bagian[1].padStart(2, '0') + bagian[2].padStart(2, '0')
    } else {
        // Any other shape falls back to the untrimmed input with every dash removed.
        hariKe.replace("-", "")
    }
    val dasar = "AUTO$kodeHari-$suffix"
    // Sequence 0 gives the plain id. Any other value is appended after another dash, so suffix JU
    // with seq 1 gives AUTOyyMMdd-JU-1.
    return if (seq == 0) dasar else "$dasar-$seq"
}

// Nilai positif masuk ke sisi debet bila positifDebet, nilai negatif ke sisi sebaliknya.
internal fun pjDebetKreditBertanda(nilai: Double, positifDebet: Boolean): Pair<Double, Double> {
    // Zero counts as positive, so a zero value yields (0.0, 0.0) whichever side is chosen.
    val absolut = if (nilai >= 0.0) nilai else -nilai
    // The amount goes to debit only when its sign agrees with positifDebet. So -50 with
    // positifDebet true gives (0.0, 50.0), 50 with positifDebet false also gives (0.0, 50.0), and
    // -50 with false gives (50.0, 0.0).
    val keDebet = (nilai >= 0.0) == positifDebet
    return if (keDebet) absolut to 0.0 else 0.0 to absolut
}

/**
 * A PPN line is allowed only for a PKP company and only above 0.01, so a non-PKP tenant or a
 * rounding residue never produces one.
 */
private fun pjBolehBarisPpn(pkp: Boolean, nominal: Double): Boolean = pkp && nominal > 0.01

/**
 * Delegates the per-note revenue figure to the shared tax helper, so regular and BG sales journals
 * use the same formula.
 */
private fun pjPendapatanNota(total: Double, charge: Double, ppn: Double, tipePpn: String?): Double =
    nilaiPenjualanNota(total, charge, ppn, tipePpn)

// Memecah nominal retur jual menjadi tunai, non-tunai dan sisa potong nota/hutang.
private fun pjDebitRetur(nominal: Double, tunai: Double, nonTunai: Double, metodeBayar: String?): PjDebitRetur {
    // A negative nominal is clamped to zero, so the three returned parts always add up to a
    // non-negative amount.
    val n = nominal.coerceAtLeast(0.0)
    // The methods potong_nota, "potong nota" and kredit, compared trimmed and lower-cased, mean
    // nothing is refunded. The whole nominal then goes to the third part, the note or debt offset.
    val potong = setOf("potong_nota", "potong nota", "kredit").contains(metodeBayar?.trim()?.lowercase())
    if (potong) return PjDebitRetur(0.0, 0.0, n)
    // Non-cash is capped first, and cash gets only what remains. Nominal 100 with tunai 80 and
    // nonTunai 50 gives non-cash 50, cash 50 and offset 0. Tunai 30 and nonTunai 20 give cash 30,
    // non-cash 20 and offset 50.
    val nonTunaiAman = nonTunai.coerceIn(0.0, n)
    val tunaiAman = tunai.coerceIn(0.0, n - nonTunaiAman)
    return PjDebitRetur(tunaiAman, nonTunaiAman, n - tunaiAman - nonTunaiAman)
}

/**
 * The three results are the inventory credit, the PPN credit and the cost debit. A negative
 * selisihBiaya is treated as zero.
 */
private fun pjReturBeli(nominal: Double, dpp: Double, ppn: Double, selisihBiaya: Double = 0.0): PjReturBeli {
    val selisih = selisihBiaya.coerceAtLeast(0.0)
    // With PPN of 0.01 or less, the return value plus the HPP excess goes to inventory, and the
    // excess alone becomes cost.
    if (ppn <= 0.01) return PjReturBeli(nominal + selisih, 0.0, selisih)
    // Only the part of the nominal above dpp, capped at the recorded PPN, counts as PPN refunded;
    // the unrefunded PPN becomes cost. Example: nominal 105, dpp 100 and ppn 10 give ppnKembali 5,
    // inventory 100, PPN 10 and cost 5, so debits of 105 + 5 equal credits of 100 + 10.
    val ppnKembali = (nominal - dpp).coerceIn(0.0, ppn)
    return PjReturBeli(nominal - ppnKembali + selisih, ppn, ppn - ppnKembali + selisih)
}

// Menjumlahkan pembayaran expedisi per metode bayar setelah dipotong PPh 23.
private fun pjRingkasBayarExpedisi(baris: List<PjBarisBayarExpedisi>): PjRingkasanExpedisi {
    var bruto = 0.0
    var pph = 0.0
    var tunai = 0.0
    var bank = 0.0
    var bg = 0.0
    for (b in baris) {
        // Rows with a gross amount of zero or less are skipped entirely, so their PPh is not
        // counted either.
        if (b.bruto <= 0.0) continue
        // Withholding is clamped to 0..gross, and each row's net amount (gross minus PPh) is added
        // to the bucket for its payment method.
        val potongan = b.pph23.coerceIn(0.0, b.bruto)
        val neto = b.bruto - potongan
        bruto += b.bruto
        pph += potongan
        // The method is matched trimmed and upper-cased. Anything other than TUNAI or BG,
        // including an empty method, counts as bank. Example: gross 1,000 with PPh 20 paid by
        // transfer adds 980 to bank and 20 to pph.
        when (b.metodeBayar.trim().uppercase()) {
            "TUNAI" -> tunai += neto
            "BG" -> bg += neto
            else -> bank += neto
        }
    }
    // Gross always equals pph plus the three net buckets, and the expedition journal depends on
    // this to balance.
    return PjRingkasanExpedisi(bruto, pph, tunai, bank, bg)
}

private fun pjBarisPenyesuaianStok(
    totalLebih: Double,
    totalKurang: Double,
    akunPersediaan: String,
    akunPenyesuaian: String
): List<PjBarisStok> = buildList {
    // A surplus above 0.01 raises inventory (debit) against the adjustment account (credit). The
    // shortage block below posts the reverse pair.
    if (totalLebih > 0.01) {
        val ket = "Penyesuaian Stok \u2013 Selisih Lebih (Opname)"
        add(PjBarisStok(akunPersediaan, totalLebih, 0.0, ket))
        add(PjBarisStok(akunPenyesuaian, 0.0, totalLebih, ket))
    }
    // Both pairs can appear in one list when a day has both surplus and shortage items. If both
    // totals are 0.01 or less, the list is empty.
    if (totalKurang > 0.01) {
        val ket = "Penyesuaian Stok \u2013 Selisih Kurang (Opname)"
        add(PjBarisStok(akunPenyesuaian, totalKurang, 0.0, ket))
        add(PjBarisStok(akunPersediaan, 0.0, totalKurang, ket))
    }
}

// Jumlah hari inklusif, minimal 1 (juga bila tanggal tidak valid).
private fun pjDaysBetween(fromDate: String, toDate: String): Int {
    // Counts both ends inclusively using epoch days. An unparsable date, or an end before the
    // start, gives 1, so the daily loop still runs once.
    return try {
        val f = LocalDate.parse(fromDate.trim().take(10))
        val t = LocalDate.parse(toDate.trim().take(10))
        val d = (t.toEpochDay() - f.toEpochDay()).toInt() + 1
        if (d < 1) 1 else d
    } catch (e: Exception) {
        1
    }
}

private fun pjDateAtDay(fromDate: String, dayOffset: Int): String {
    return try {
        LocalDate.parse(fromDate.trim().take(10)).plusDays(dayOffset.toLong()).toString()
    } catch (e: Exception) {
        // On a parse failure the original text is returned for every offset, so the day loop
        // repeats that same unparsed value.
        fromDate
    }
}

/**
 * Bangun jurnal untuk periode [dari]..[sampai]: muat data tiap modul, validasi pemetaan akun,
 * lalu proses per hari menjadi [BoProsesJurnalHeadIn] (sumber yang sudah ada di
 * [existingSourceIds] dilewati). Modul yang error dicatat ke daftar error dan proses berlanjut.
 */
internal suspend fun bangunJurnalPeriode(
    db: KeikoDatabase,
    dari: String,
    sampai: String,
    existingSourceIds: Set<String>,
): Triple<List<BoProsesJurnalHeadIn>, List<String>, List<BoProsesJurnalPemetaanRow>> {
    // Collects readable messages from every failed load or module. They are returned alongside the
    // journals instead of being thrown.
    val errors = mutableListOf<String>()

    val connected = try {
        // If this read fails there are no mappings, so the missing-mapping check below finds
        // nothing to reject.
        db.connectedAccountDao().selectAllList()
    } catch (e: Exception) {
        errors += "Gagal memuat Connected Account: ${e.message}"
        emptyList()
    }
    val kodeAkunValid = try {
        // Only non-deleted accounts count as valid. If this read fails the set is empty, so every
        // required function with a non-blank code is reported missing and the whole run stops.
        db.akunDao().selectAllList().filter { it.isDeleted == 0 }.map { it.kodeAkun }.toSet()
    } catch (e: Exception) {
        errors += "Gagal memuat daftar CoA: ${e.message}"
        emptySet()
    }
    // Pemetaan fungsi di FUNGSI_AKUN_PROSES_JURNAL ke kode akun yang tidak ada di CoA
    // menolak seluruh proses.
    val pemetaanHilang = connected
        .filter { it.functionCode in FUNGSI_AKUN_PROSES_JURNAL && it.kodeAkun.isNotBlank() && it.kodeAkun !in kodeAkunValid }
        .map { BoProsesJurnalPemetaanRow(it.functionCode, it.kodeAkun, it.keterangan ?: "") }
    // One message is added per bad mapping, and the run returns no journals plus the bad rows as
    // the third element. This is the only path where that element is non-empty.
    if (pemetaanHilang.isNotEmpty()) {
        pemetaanHilang.forEach {
            errors += "Pemetaan akun '${it.functionCode}' menunjuk ${it.kodeAkun} " +
                "yang tidak ada di daftar CoA — perbaiki di Akuntansi > Connected Account."
        }
        return Triple(emptyList(), errors, pemetaanHilang)
    }

    // PKP mengikuti profil perusahaan; bila gagal dibaca dianggap PKP.
    val isPkp = try {
        // The company counts as PKP only when the profile exists and its pkp flag is exactly 1. A
        // missing profile means non-PKP, while a read error means PKP.
        db.perusahaanDao().getPerusahaan()?.pkp == 1
    } catch (e: Exception) {
        true
    }
    // When several rows share a function code, the later one wins.
    val connectedMap = connected.associate { it.functionCode to it.kodeAkun }
    // A failed read here, as with the product types and sales details below, leaves an empty map
    // and adds no error message.
    val akunNamaMap = try {
        db.akunDao().selectAllList().filter { it.isDeleted == 0 }.associate { it.kodeAkun to it.nama }
    } catch (e: Exception) {
        emptyMap()
    }
    val barangTypeMap = try {
        // Maps each product code to its product type, using an empty string when the type is null.
        db.barangDao().selectAllVBarang().associate { it.kode to it.tipeProduk.orEmpty() }
    } catch (e: Exception) {
        emptyMap()
    }
    // Detail jual di periode, dikelompokkan per noTrx.
    val jualDetailMap = try {
        // The end bound carries 23:59:59 so detail rows timestamped on the last day are included.
        // Grouping by noTrx gives a per-note lookup, which is handed to the shared context below.
        db.jualDao().selectDetailsByPeriod(dari, "$sampai 23:59:59").groupBy { it.noTrx }
    } catch (e: Exception) {
        emptyMap()
    }
    // The context is built once and shared by every module and every day. It gets its own mutable
    // copy of existingSourceIds, so the caller's set is not modified through it.
    val ctx = PJBangunCtx(connectedMap, akunNamaMap, barangTypeMap, isPkp, existingSourceIds.toMutableSet(), jualDetailMap)
    val heads = mutableListOf<BoProsesJurnalHeadIn>()

    val totalHari = pjDaysBetween(dari, sampai)

    // Seluruh periode dibaca di depan per modul, lalu loop per tanggal menyaringnya di memori.
    val batasSemua = 100_000L
    // Each module reads at most 100,000 rows from offset 0 in a single page. Rows beyond that
    // limit never reach the daily loop.
    val biayaAll = try {
        // The bounds carry 00:00:00 and 23:59:59 so the whole first and last day are covered by
        // this query.
        db.biayaOperasionalDao().selectPagedAktif("", "$dari 00:00:00", "$sampai 23:59:59", batasSemua, 0L)
    } catch (e: Exception) {
        errors += "Gagal memuat Biaya Operasional: ${e.message}"
        emptyList()
    }
    val kasKeluarAll = try {
        // Deleted rows are dropped in memory after the read, and the result is reused for every
        // day of the loop.
        db.kasKeluarDao().selectPaged("", dari, sampai, batasSemua.toInt(), 0).filter { it.isDeleted == 0 }
    } catch (e: Exception) {
        errors += "Gagal memuat Kas Keluar: ${e.message}"
        emptyList()
    }
    val kasMasukAll = try {
        db.kasMasukDao().selectPaged("", dari, sampai, batasSemua.toInt(), 0).filter { it.isDeleted == 0 }
    } catch (e: Exception) {
        errors += "Gagal memuat Kas Masuk: ${e.message}"
        emptyList()
    }
    val hutangAll = try {
        db.hutangDao().selectPaged("", dari, sampai, false, batasSemua, 0L)
    } catch (e: Exception) {
        errors += "Gagal memuat Hutang: ${e.message}"
        emptyList()
    }
    val piutangAll = try {
        db.piutangDao().selectPaged("", dari, sampai, false, batasSemua, 0L)
    } catch (e: Exception) {
        errors += "Gagal memuat Piutang: ${e.message}"
        emptyList()
    }
    val hutangExpAll = try {
        // Read without any date bound. Only the per-day date match in the loop limits these rows
        // to the period.
        db.hutangExpedisiDao().selectAllList().filter { it.isDeleted == 0 }
    } catch (e: Exception) {
        errors += "Gagal memuat Hutang Expedisi: ${e.message}"
        emptyList()
    }
    val returJualAll = try {
        db.returJualDao().selectHeadsByPeriod(dari, "$sampai 23:59:59")
    } catch (e: Exception) {
        errors += "Gagal memuat Retur Jual: ${e.message}"
        emptyList()
    }
    val returBeliAll = try {
        db.returBeliDao().selectHeadsByPeriod(dari, "$sampai 23:59:59")
    } catch (e: Exception) {
        errors += "Gagal memuat Retur Beli: ${e.message}"
        emptyList()
    }
    val uangMukaPeriode = try {
        // Like expedition payables, read in full and limited to the period only by the per-day
        // date match.
        db.uangMukaSupplierDao().selectAllList().filter { it.isDeleted == 0 }
    } catch (e: Exception) {
        errors += "Gagal memuat Uang Muka Supplier: ${e.message}"
        emptyList()
    }
    val opnamePeriode = try {
        db.stockOpnameDao().selectPaged("", dari, sampai, false, 100_000L, 0L)
    } catch (e: Exception) {
        errors += "Gagal memuat Stock Opname: ${e.message}"
        emptyList()
    }
    // Detail retur beli, dikelompokkan per noTrx.
    val returBeliDetails = try {
        // One query fetches details for all return heads in the period, BG ones included. If it
        // fails, no error is recorded, every note's HPP becomes zero, and no HPP excess is posted.
        db.returBeliDao().selectDetailsByNoTrxList(returBeliAll.map { it.noTrx }).groupBy { it.noTrx }
    } catch (e: Exception) {
        emptyMap()
    }

    // Days are processed in calendar order and modules in the fixed order below, which is also the
    // order of the returned journals.
    for (offset in 0 until totalHari) {
        val tanggal = pjDateAtDay(dari, offset)

        // Penjualan dan pembelian dibaca per tanggal; sumber yang sudah dijurnal dan yang terhapus dilewati.
        val jualHead = try {
            // Sales and purchase heads are queried per day rather than up front. Heads whose id is
            // already in the caller's existingSourceIds, and deleted heads, are removed before
            // building.
            db.jualDao().selectHeadsByPeriod(tanggal, "$tanggal 23:59:59")
                .filter { it.id !in existingSourceIds && it.isDeleted == 0 }
        } catch (e: Exception) {
            errors += "Penjualan $tanggal: ${e.message}"
            emptyList()
        }
        val beliHead = try {
            db.beliDao().selectHeadsByPeriod(tanggal, "$tanggal 23:59:59")
                .filter { it.id !in existingSourceIds && it.isDeleted == 0 }
        } catch (e: Exception) {
            errors += "Pembelian $tanggal: ${e.message}"
            emptyList()
        }

        // Tiap modul per hari diisolasi: Throwable apa pun dicatat sebagai error dan modul
        // berikutnya tetap diproses.
        try { pjProsesPenjualan(ctx, heads, tanggal, jualHead) } catch (e: Throwable) { errors += "Penjualan $tanggal: ${e.message}" }
        try { pjProsesPembelian(ctx, heads, tanggal, beliHead) } catch (e: Throwable) { errors += "Pembelian $tanggal: ${e.message}" }
        // bangunJurnalPeriodePada keeps only rows whose date text starts with this day, so each
        // preloaded list is scanned once per day.
        try { pjProsesBiayaOps(ctx, heads, tanggal, biayaAll.bangunJurnalPeriodePada({ it.tanggal }, tanggal)) } catch (e: Throwable) { errors += "BiayaOps $tanggal: ${e.message}" }
        try { pjProsesKasKeluar(ctx, heads, tanggal, kasKeluarAll.bangunJurnalPeriodePada({ it.tanggal }, tanggal)) } catch (e: Throwable) { errors += "KasKeluar $tanggal: ${e.message}" }
        try { pjProsesKasMasuk(ctx, heads, tanggal, kasMasukAll.bangunJurnalPeriodePada({ it.tanggal }, tanggal)) } catch (e: Throwable) { errors += "KasMasuk $tanggal: ${e.message}" }
        try { pjProsesHutang(ctx, heads, tanggal, hutangAll.bangunJurnalPeriodePada({ it.tanggal }, tanggal)) } catch (e: Throwable) { errors += "Hutang $tanggal: ${e.message}" }
        try { pjProsesHutangExpedisi(ctx, heads, tanggal, hutangExpAll.bangunJurnalPeriodePada({ it.tanggal }, tanggal)) } catch (e: Throwable) { errors += "HutangExpedisi $tanggal: ${e.message}" }
        try { pjProsesPiutang(ctx, heads, tanggal, piutangAll.bangunJurnalPeriodePada({ it.tanggal }, tanggal)) } catch (e: Throwable) { errors += "Piutang $tanggal: ${e.message}" }
        try { pjProsesReturJual(ctx, heads, tanggal, returJualAll.bangunJurnalPeriodePada({ it.tanggal }, tanggal)) } catch (e: Throwable) { errors += "ReturJual $tanggal: ${e.message}" }
        try { pjProsesReturBeli(ctx, heads, tanggal, returBeliAll.bangunJurnalPeriodePada({ it.tanggal }, tanggal), returBeliDetails) } catch (e: Throwable) { errors += "ReturBeli $tanggal: ${e.message}" }
        try { pjProsesUangMukaSupplier(ctx, heads, tanggal, uangMukaPeriode.bangunJurnalPeriodePada({ it.tanggal }, tanggal)) } catch (e: Throwable) { errors += "UangMukaSupplier $tanggal: ${e.message}" }
        // Stock opname dates may be null. orEmpty makes such rows match no day, so they are never
        // journaled.
        try { pjProsesStockOpname(ctx, heads, tanggal, opnamePeriode.bangunJurnalPeriodePada({ it.tanggal.orEmpty() }, tanggal)) } catch (e: Throwable) { errors += "StockOpname $tanggal: ${e.message}" }
    }
    // On the normal path the third element is always empty.
    return Triple(heads, errors, emptyList())
}

/** Filter helper: ambil entitas yang tersimpan PER TANGGAL (substring 0..10). */
private fun <T> List<T>.bangunJurnalPeriodePada(selector: (T) -> String, tanggal: String): List<T> =
    filter { selector(it).substring(0, minOf(10, selector(it).length)) == tanggal }

// Builds the sales journal: splits sales into cash/non-cash and BG groups and posts their entries.
// Members used here but declared elsewhere in this file:
//   private fun pjExtractBankKode(bank: String): String
//   private fun pjBolehBarisPpn(pkp: Boolean, nominal: Double): Boolean
//   private fun pjPendapatanNota(total: Double, charge: Double, ppn: Double, tipePpn: String): Double
//   private fun pjProsesPenjualanNotaBg(h: JualHeadEntity): Boolean

// Cash that actually stays in the drawer: paid amount minus non-cash, points and change, never negative.
private fun pjTunaiMasukLaci(bayar: Double?, nonTunai: Double?, pointPay: Double?, change: Double?): Double {
    // Null amounts count as zero and negative point usage is ignored. Example: bayar 100,000,
    // nonTunai 30,000, pointPay 10,000 and change 5,000 leave 55,000 in the drawer; a result below
    // zero is raised to 0.
    val b = bayar ?: 0.0
    val nt = nonTunai ?: 0.0
    val pp = (pointPay ?: 0.0).coerceAtLeast(0.0)
    val cg = change ?: 0.0
    return (b - nt - pp - cg).coerceAtLeast(0.0)
}

/**
 * Posts one daily sales journal for non-BG notes and, if present, a second one for BG notes.
 * Any imbalance of the first journal is booked against the receivable account.
 */
private fun pjProsesPenjualan(
    ctx: PJBangunCtx,
    out: MutableList<BoProsesJurnalHeadIn>,
    day: String,
    allHeads: List<JualHeadEntity>
) {
    // A day without sales produces no journal at all.
    if (allHeads.isEmpty()) return
    // The BG test is applied once per side, so each head lands in exactly one of the two groups.
    val bgHeads = allHeads.filter(::pjProsesPenjualanNotaBg)
    val kasHeads = allHeads.filterNot(::pjProsesPenjualanNotaBg)

    // Each account comes from the function mapping and falls back to the fixed code written here
    // when the lookup is blank.
    val kasAkun = ctx.findKode("KAS").ifBlank { "1111011001" }
    val salesAkun = ctx.findKode("PENJUALAN").ifBlank { "4411011001" }
    val piutangAkun = ctx.findKode("PIUTANG").ifBlank { "1111041001" }
    val hppAkun = ctx.findKode("HPP").ifBlank { "5511011001" }
    val persediaanAkun = ctx.findKode("PERSEDIAAN").ifBlank { "1111031001" }
    val hutangPpnAkun = ctx.findKode("HUTANG_PPN").ifBlank { "2221021001" }
    val biayaPointAkun = ctx.findKode("BIAYA_POINT_MEMBER").ifBlank { "5511011007" }
    val bgBeredarAkun = ctx.findKode("BG_BEREDAR").ifBlank { "1111101002" }
    val chargeKartuAkun = ctx.findKode("CHARGE_KARTU").ifBlank { "4411041001" }

    var totalTunai = 0.0
    var totalPoint = 0.0
    var totalSisa = 0.0
    var totalPendapatan = 0.0
    var totalPpn = 0.0
    var totalHpp = 0.0
    var totalChargeKartu = 0.0
    // LinkedHashMap keeps first-seen order, so the bank map's order becomes the order of the
    // non-cash debit lines.
    val hppByAkun = LinkedHashMap<String, Double>()
    val nonTunaiByBank = LinkedHashMap<String, Double>()

    for (h in kasHeads) {
        totalTunai += pjTunaiMasukLaci(h.bayar, h.nonTunai, h.pointPay, h.change)
        val nt = h.nonTunai ?: 0.0
        if (nt > 0.0) {
            // The bank comes from the "KODE - Nama" text. Notes without a readable bank collect
            // under the empty key and are later debited to cash.
            val bk = pjExtractBankKode(h.bank)
            nonTunaiByBank[bk] = (nonTunaiByBank[bk] ?: 0.0) + nt
        }
        // sisa is summed with its sign; it can be negative when a note is overpaid.
        totalSisa += h.sisa ?: 0.0
        totalPpn += h.ppnAmount ?: 0.0
        totalPoint += (h.pointPay ?: 0.0).coerceAtLeast(0.0)
        totalChargeKartu += h.charge ?: 0.0
        totalPendapatan += pjPendapatanNota(h.total, h.charge ?: 0.0, h.ppnAmount ?: 0.0, h.tipePpn)
        for (dtl in ctx.jualDetailPerNota[h.noTrx].orEmpty()) {
            val subHpp = dtl.subHpp ?: 0.0
            // Only positive HPP is credited to an inventory account chosen from the item's product
            // type. Every subHpp, negative ones included, still enters totalHpp.
            if (subHpp > 0.0) {
                val akun = ctx.persediaanAkunFor(ctx.tipeProduk(dtl.kodeBarang.orEmpty()))
                hppByAkun[akun] = (hppByAkun[akun] ?: 0.0) + subHpp
            }
            totalHpp += subHpp
        }
    }

    // Main journal for the day, with suffix JU and sequence 0.
    val h = PJHead(ctx.idHarian(day, "JU"), day, ctx)
    if (totalTunai > 0.0) h.add(kasAkun, totalTunai, 0.0, "Penjualan Tunai")
    for ((bk, amt) in nonTunaiByBank) {
        val ak = if (bk.isBlank()) kasAkun else bk
        h.add(ak, amt, 0.0, "Penjualan Non-Tunai${if (bk.isNotBlank()) " (${ctx.getNama(bk)})" else ""}")
    }
    // Net unpaid amounts smaller than 1 in either direction are not posted. A positive total is
    // debited to receivables, and a negative one (overpayment) is credited.
    if (abs(totalSisa) >= 1.0) h.addBertanda(
        piutangAkun, totalSisa,
        if (totalSisa > 0.0) "Penjualan Kredit" else "Penjualan Kredit (bayar lebih)",
        positifDebet = true
    )
    if (totalPoint > 0.0) h.add(biayaPointAkun, totalPoint, 0.0, "Pemakaian Point")
    if (totalChargeKartu > 0.0) h.add(chargeKartuAkun, 0.0, totalChargeKartu, "Charge Kartu Kredit")
    if (totalPendapatan > 0.0) h.add(salesAkun, 0.0, totalPendapatan, "Pendapatan")
    if (pjBolehBarisPpn(ctx.pkpAktif, totalPpn) && hutangPpnAkun.isNotBlank()) h.add(hutangPpnAkun, 0.0, totalPpn, "PPN Keluaran")
    if (totalHpp > 0.0) {
        h.add(hppAkun, totalHpp, 0.0, "HPP")
        // Inventory credits are posted per account in account-code order, after the single HPP
        // debit.
        hppByAkun.entries.sortedBy { it.key }.forEach { (akun, amount) ->
            h.add(akun, 0.0, amount, "Persediaan")
        }
    }
    // The balance check uses the accumulated totals, not the posted lines. Example: debit totals
    // of 1,000 and credit totals of 990 give selisih 10, which the next line credits to
    // receivables.
    val totalDebet = totalTunai + nonTunaiByBank.values.sum() + totalSisa + totalPoint + totalHpp
    val totalKredit = totalPendapatan + totalPpn + totalChargeKartu + hppByAkun.values.sum()
    val selisih = totalDebet - totalKredit
    // Booked with positifDebet = false so the receivable absorbs the gap in the opposite direction from
    // the credit-sale line; gaps up to 0.01 are treated as rounding.
    if (abs(selisih) > 0.01) h.addBertanda(piutangAkun, selisih, "Selisih Penjualan (cek data)", positifDebet = false)
    // The main journal is emitted only if it has lines. Its nominal is revenue plus PPN and leaves
    // out card charges.
    if (h.details.isNotEmpty()) out += h.head("Penjualan", totalPendapatan + totalPpn, "Penjualan", "JualHead")

    // BG notes have no cash split: the whole note value is debited to BG Beredar and credited to
    // revenue, card charge and PPN.
    if (bgHeads.isNotEmpty()) {
        var totalBgPendapatan = 0.0
        var totalBgPpn = 0.0
        var totalBgHpp = 0.0
        var totalBgCharge = 0.0
        val bgHppByAkun = LinkedHashMap<String, Double>()
        for (hbg in bgHeads) {
            totalBgPendapatan += pjPendapatanNota(hbg.total, hbg.charge ?: 0.0, hbg.ppnAmount ?: 0.0, hbg.tipePpn)
            totalBgCharge += hbg.charge ?: 0.0
            totalBgPpn += hbg.ppnAmount ?: 0.0
            for (dtl in ctx.jualDetailPerNota[hbg.noTrx].orEmpty()) {
                val subHpp = dtl.subHpp ?: 0.0
                if (subHpp > 0.0) {
                    val akun = ctx.persediaanAkunFor(ctx.tipeProduk(dtl.kodeBarang.orEmpty()))
                    bgHppByAkun[akun] = (bgHppByAkun[akun] ?: 0.0) + subHpp
                }
                totalBgHpp += subHpp
            }
        }
        // Sequence 1 keeps the BG journal's id apart from the day's main JU journal.
        val bg = PJHead(ctx.idHarian(day, "JU", 1), day, ctx)
        bg.add(bgBeredarAkun, totalBgPendapatan + totalBgPpn + totalBgCharge, 0.0, "BG Beredar (Penjualan BG)")
        if (totalBgPendapatan > 0.0) bg.add(salesAkun, 0.0, totalBgPendapatan, "Pendapatan BG")
        if (totalBgCharge > 0.0) bg.add(chargeKartuAkun, 0.0, totalBgCharge, "Charge Kartu Kredit BG")
        if (pjBolehBarisPpn(ctx.pkpAktif, totalBgPpn) && hutangPpnAkun.isNotBlank()) bg.add(hutangPpnAkun, 0.0, totalBgPpn, "PPN Keluaran BG")
        if (totalBgHpp > 0.0) {
            bg.add(hppAkun, totalBgHpp, 0.0, "HPP BG")
            bgHppByAkun.entries.sortedBy { it.key }.forEach { (akun, amount) ->
                bg.add(akun, 0.0, amount, "Persediaan BG")
            }
        }
        // The BG journal is emitted whenever BG notes exist, because its BG Beredar debit line is
        // always added.
        out += bg.head("Penjualan", totalBgPendapatan + totalBgPpn, "Penjualan BG", "JualHead")
    }
}

private fun pjProsesPembelian(
    ctx: PJBangunCtx, out: MutableList<BoProsesJurnalHeadIn>,
    day: String, allHeads: List<BeliHeadEntity>,
) {
    if (allHeads.isEmpty()) return

    // Split: BG notes get their own journal (Persediaan / BG Beredar); the rest go into the main batch
    val bgItems = allHeads.filter { pjProsesPembelianNotaBg(it) }
    val kasHeads = allHeads.filterNot { pjProsesPembelianNotaBg(it) }

    // A null or blank mapping falls back to the fixed code.
    val kasAkun = ctx.findKode("KAS")?.ifBlank { null } ?: "1111011001"
    val persediaanAkun = ctx.findKode("PERSEDIAAN")?.ifBlank { null } ?: "1111031001"
    val hutangAkun = ctx.findKode("HUTANG")?.ifBlank { null } ?: "2211011001"
    val bgBeredarAkun = ctx.findKode("BG_BEREDAR")?.ifBlank { null } ?: "1111101002"
    val hutangPpnAkun = ctx.findKode("HUTANG_PPN")?.ifBlank { null } ?: "2221021001"
    val hutangExpedisiAkun = ctx.findKode("HUTANG_EXPEDISI")?.ifBlank { null } ?: "2211021001"

    // Totals from kasHeads (BG excluded)
    var totalTunai = 0.0; var totalSisa = 0.0; var totalDpp = 0.0
    var totalPpn = 0.0; var totalDiskon = 0.0
    var totalBiayaPerolehan = 0.0; var totalBiayaPerolehanHutang = 0.0
    var totalBiayaPerolehanHutangExpedisi = 0.0
    // akumulasi nonTunai per bank
    val nonTunaiByBank = mutableMapOf<String, Double>()
    for (h in kasHeads) {
        totalTunai += h.tunai ?: 0.0
        val nt = h.nonTunai ?: 0.0
        if (nt > 0.0) {
            val bk = pjExtractBankKode(h.bank)
            nonTunaiByBank[bk] = (nonTunaiByBank[bk] ?: 0.0) + nt
        }
        totalSisa += h.sisa ?: 0.0
        totalDpp += h.dpp ?: 0.0
        totalPpn += h.ppnAmount ?: 0.0
        totalDiskon += (h.discount ?: 0.0) + (h.discAkhir ?: 0.0)
        totalBiayaPerolehan += h.biayaPerolehan ?: 0.0
        totalBiayaPerolehanHutang += h.biayaPerolehanHutang ?: 0.0
        // Only an exact tipeBiayaPerolehan of HUTANG_EXPEDISI moves a note's payable acquisition
        // cost into the expedition bucket; the rest stays with the supplier.
        if (h.tipeBiayaPerolehan == "HUTANG_EXPEDISI")
            totalBiayaPerolehanHutangExpedisi += h.biayaPerolehanHutang ?: 0.0
    }

    // Main pembelian journal from kasHeads (BG heads go into a separate journal)
    val h = PJHead(ctx.idHarian(day, "BL"), day, ctx)
    // Round ke 2 desimal sebelum dibandingkan
    val totalBayar = Math.rint((totalTunai + nonTunaiByBank.values.sum()) * 100.0) / 100.0
    totalDpp = Math.rint(totalDpp * 100.0) / 100.0
    totalPpn = Math.rint(totalPpn * 100.0) / 100.0
    totalDiskon = Math.rint(totalDiskon * 100.0) / 100.0
    totalBiayaPerolehan = Math.rint(totalBiayaPerolehan * 100.0) / 100.0
    // Persediaan = dpp + biayaPerolehan (ongkir ikut ke persediaan)
    val totalPersediaan = totalDpp + totalBiayaPerolehan
    if (totalPersediaan > 0) h.add(persediaanAkun, totalPersediaan, 0.0, "Persediaan")
    // If dpp is 0 but there is a transaction, fall back to total - ppn
    if (totalDpp <= 0 && totalBayar + totalSisa > 0) {
        // Example: bayar 1,100, sisa 0 and PPN 100 give a fallback inventory of 1,000; without PPN
        // the full 1,100 is used. totalDpp is replaced so the later difference is measured against
        // the fallback.
        val fallbackDpp = if (totalPpn > 0) (totalBayar + totalSisa - totalPpn) else (totalBayar + totalSisa)
        if (fallbackDpp > 0) { h.add(persediaanAkun, fallbackDpp, 0.0, "Persediaan"); totalDpp = fallbackDpp }
    }
    // PPN gate
    if (pjBolehBarisPpn(ctx.pkpAktif, totalPpn) && hutangPpnAkun.isNotBlank()) {
        h.add(hutangPpnAkun, totalPpn, 0.0, "PPN Masukan")
    }
    // Total kredit = bayar + sisa
    val totalKredit = totalBayar + totalSisa
    // Selisih antara debet (dpp + ppn) dan kredit
    val selisih = Math.rint((totalDpp + totalPpn - totalKredit) * 100.0) / 100.0
    if (abs(selisih) > 0.01) {
        // Selisih diserap sebagai PPN tersembunyi, diskon pembelian, atau ditandai untuk dicek
        val ppnTersembunyi = totalBayar + totalSisa - totalDpp
        // The discount case needs the difference to match the summed discounts. Example for a
        // non-PKP company: dpp 1,000, PPN 0, bayar 900 and discounts 100 give selisih 100,
        // credited to inventory, so debits of 1,000 equal credits of 900 + 100.
        val cocokDiskon = totalDiskon > 0.01 && abs(selisih - totalDiskon) < 0.01
        // With PKP active, a difference whose negation equals bayar + sisa - dpp is booked as PPN.
        // Example: dpp 1,000, ppn 0, bayar 1,110 gives selisih -110, which matches, so 110 is added
        // to the PPN Masukan line.
        if (ctx.pkpAktif && abs(ppnTersembunyi + selisih) < 0.01 && hutangPpnAkun?.isNotBlank() == true) {
            val idxPpn = h.details.indexOfFirst { it.kodeAkun == hutangPpnAkun && it.keterangan == "PPN Masukan" }
            // An existing PPN Masukan line is adjusted by copying it with the new debit. Otherwise
            // a new line is added.
            if (idxPpn >= 0) h.details[idxPpn] = h.details[idxPpn].copy(debet = h.details[idxPpn].debet - selisih)
            else h.add(hutangPpnAkun, -selisih, 0.0, "PPN Masukan")
        } else if (cocokDiskon) {
            h.addBertanda(persediaanAkun!!, selisih, "Diskon Pembelian (pengurang persediaan)", false)
        } else {
            // Any other difference goes to supplier payables: a positive one credits them, a
            // negative one debits them.
            h.addBertanda(hutangAkun!!, selisih, "Selisih Pembelian (cek data)", false)
        }
    }

    // Ongkir tunai dikredit ke Kas, ongkir hutang supplier ke Hutang Dagang,
    // ongkir hutang expedisi ke Hutang Expedisi.
    val biayaPerolehanCash = totalBiayaPerolehan - totalBiayaPerolehanHutang
    val biayaPerolehanHutangSupplier = totalBiayaPerolehanHutang - totalBiayaPerolehanHutangExpedisi
    // Sisa negatif < 1 dianggap selisih sen dan diserap baris Kas.
    if (totalSisa < 0) {
        val absSisa = kotlin.math.abs(totalSisa)
        // A shortfall smaller than 1 is treated as cent rounding. Tunai 1,000 with sisa -0.40
        // credits 999.60 plus the cash acquisition cost to Kas, and this branch posts no payable
        // lines.
        if (absSisa < 1.0) {
            // selisih sen → net ke Kas
            val adjustedTunai = Math.rint((totalTunai + totalSisa) * 100.0) / 100.0
            val totalKreditKas = adjustedTunai + biayaPerolehanCash
            if (totalKreditKas > 0) h.add(kasAkun, 0.0, totalKreditKas, "Pembelian Tunai (termasuk biaya perolehan)")
        } else {
            val totalKreditKas = totalTunai + biayaPerolehanCash
            if (totalKreditKas > 0) h.add(kasAkun, 0.0, totalKreditKas, "Pembelian Tunai (termasuk biaya perolehan)")
            val totalHutangSupplier = totalSisa + biayaPerolehanHutangSupplier
            // Here the supplier payable is signed: an overpayment larger than the credit
            // acquisition cost debits payables instead of crediting them.
            if (abs(totalHutangSupplier) > 0.005)   // bertanda: bisa kredit(+)/debet(-)
                h.addBertanda(hutangAkun!!, totalHutangSupplier, "Hutang (supplier + ongkir hutang supplier)", false)
            if (totalBiayaPerolehanHutangExpedisi > 0)
                h.add(hutangExpedisiAkun, 0.0, totalBiayaPerolehanHutangExpedisi, "Hutang Expedisi (ongkir hutang expedisi)")
        }
    } else {
        val totalKreditKas = totalTunai + biayaPerolehanCash
        if (totalKreditKas > 0) h.add(kasAkun, 0.0, totalKreditKas, "Pembelian Tunai (termasuk biaya perolehan)")
        val totalHutangSupplier = totalSisa + biayaPerolehanHutangSupplier
        // With a non-negative sisa, only a positive supplier total is posted, and always as a
        // credit.
        if (totalHutangSupplier > 0) h.add(hutangAkun, 0.0, totalHutangSupplier, "Hutang (supplier + ongkir hutang supplier)")
        if (totalBiayaPerolehanHutangExpedisi > 0)
            h.add(hutangExpedisiAkun, 0.0, totalBiayaPerolehanHutangExpedisi, "Hutang Expedisi (ongkir hutang expedisi)")
    }
    for ((bk, amt) in nonTunaiByBank) {
        // Non-cash payments are credited per bank. A note with no readable bank code is credited
        // to cash.
        val ak = bk.ifBlank { null } ?: kasAkun
        h.add(ak, 0.0, amt, "Non-tunai" + if (bk.isNotBlank()) " (" + ctx.getNama(bk) + ")" else "")
    }
    // nominal pembelian = persediaan (termasuk ongkir) + PPN masukan
    if (h.details.isNotEmpty()) out.add(h.head("Pembelian", totalPersediaan + totalPpn, "Pembelian", "BeliHead"))

    // Separate Pembelian BG journal:
    //   Debit  Persediaan   (bgTotalBayar)
    //   Kredit BG Beredar   (bgTotalBayar)
    if (bgItems.isNotEmpty()) {
        // BG purchases use each note's totalBayar for both sides, with no PPN or acquisition-cost
        // split, and get their own id with sequence 1.
        val totalBgPersediaan = bgItems.sumOf { it.totalBayar ?: 0.0 }
        val bg = PJHead(ctx.idHarian(day, "BL", 1), day, ctx)
        bg.add(persediaanAkun, totalBgPersediaan, 0.0, "Persediaan BG")
        bg.add(bgBeredarAkun, 0.0, totalBgPersediaan, "BG Beredar (Pembelian)")
        out.add(bg.head("Pembelian", totalBgPersediaan, "Pembelian BG", "BeliHead"))
    }
}

private fun pjProsesBiayaOps(
    ctx: PJBangunCtx, out: MutableList<BoProsesJurnalHeadIn>,
    day: String, allHeads: List<BiayaOperasionalEntity>,
) {
    if (allHeads.isEmpty()) return
    // Jurnal Biaya Operasional: debet biaya per akun, kredit Kas/Bank.
    val kasAkun = ctx.findKode("KAS")?.ifBlank { null } ?: "1111011001"
    val byOpsDefault = ctx.findKode("BY_OPERASIONAL")?.ifBlank { null } ?: "5521021001"
    // Key per (akun, bank): debet per akun, kredit per bank.
    data class BiayaKey(val akun: String, val bankKode: String)
    val biayaMap = mutableMapOf<BiayaKey, Double>()
    for (h in allHeads) {
        /**
         * Only a null kodeAkun falls back to the default expense account; a blank one is kept as
         * it is.
         */
        val akun = h.kodeAkun ?: byOpsDefault
        val tunai = h.tunai ?: 0.0
        val nt = h.nonTunai ?: 0.0
        val jumlah = h.jumlah ?: 0.0
        if (tunai > 0)   { val k = BiayaKey(akun, ""); biayaMap[k] = (biayaMap[k] ?: 0.0) + tunai }
        if (nt > 0)      { val bk = pjExtractBankKode(h.bank); val k = BiayaKey(akun, bk); biayaMap[k] = (biayaMap[k] ?: 0.0) + nt }
        /**
         * The unpaid remainder is keyed with an empty bank, like cash, so it is also credited to
         * Kas below. Example: jumlah 500, tunai 200 and nonTunai 100 through bank K give 400 under
         * (akun, "") and 100 under (akun, K).
         */
        val sisa = jumlah - tunai - nt
        if (sisa > 0)    { val k = BiayaKey(akun, ""); biayaMap[k] = (biayaMap[k] ?: 0.0) + sisa }
    }

    // Satu jurnal per hari
    val h = PJHead(ctx.idHarian(day, "BO"), day, ctx)
    // Debet: biaya per akun, bank pada keterangan.
    for ((key, amt) in biayaMap) {
        // A line keyed by a bank is labelled with that bank's name; every other line is labelled
        // Beban.
        val ketLabel = if (key.bankKode.isNotBlank()) "Non-tunai (${ctx.getNama(key.bankKode)})" else "Beban"
        h.add(key.akun, amt, 0.0, ketLabel)
    }
    // Kredit: tunai (bankKode kosong) ke Kas, non-tunai per bank.
    val totalTunai = biayaMap.filter { it.key.bankKode.isEmpty() }.values.sum()
    if (totalTunai > 0) h.add(kasAkun, 0.0, totalTunai, "Kas Tunai")
    // Bank credits are merged per bank across expense accounts, so each bank appears once.
    val bankCredits = mutableMapOf<String, Double>()
    for ((key, amt) in biayaMap) {
        if (key.bankKode.isNotBlank()) {
            val ak = key.bankKode
            bankCredits[ak] = (bankCredits[ak] ?: 0.0) + amt
        }
    }
    for ((ak, amt) in bankCredits) h.add(ak, 0.0, amt, "Kas Non-Tunai")
    // The nominal is the sum of all credits, which equals the sum of the debit lines because each
    // key is either empty or a non-blank bank code.
    val total = totalTunai + bankCredits.values.sum()
    out.add(h.head("Biaya Operasional", total, "Biaya Operasional", "BiayaOperasional"))
}

// Builds journal entries for cash-out, cash-in, payable, expedition payable and receivable
// transactions.
private fun pjProsesKasKeluar(ctx: PJBangunCtx, out: MutableList<BoProsesJurnalHeadIn>, day: String, allItems: List<KasKeluarEntity>) {
    if (allItems.isEmpty()) return
    val kasAkun = ctx.findKode("KAS").ifBlank { "1111011001" }
    val kkDefault = ctx.findKode("KAS_KELUAR").ifBlank { "5551011001" }
    val akunMap = mutableMapOf<String, Double>()
    allItems.forEach { item ->
        val ak = pjExtractBankKode(item.kodeAkun).ifBlank { kkDefault }
        akunMap[ak] = (akunMap[ak] ?: 0.0) + item.jumlah
    }
    val h = PJHead(ctx.idHarian(day, "KK"), day, ctx)
    var total = 0.0
    // Each account is debited for its total, and a single Kas credit balances the sum.
    akunMap.forEach { (ak, amt) -> h.add(ak, amt, 0.0, "Kas Keluar"); total += amt }
    h.add(kasAkun, 0.0, total, "Kas")
    out.add(h.head("Kas Keluar", total, "Kas Keluar", "KasKeluar"))
}

/**
 * Mirror of Kas Keluar: one Kas debit for the total and one credit per income account, with the
 * Kas Masuk default for blank codes.
 */
private fun pjProsesKasMasuk(ctx: PJBangunCtx, out: MutableList<BoProsesJurnalHeadIn>, day: String, allItems: List<KasMasukEntity>) {
    if (allItems.isEmpty()) return
    val kasAkun = ctx.findKode("KAS").ifBlank { "1111011001" }
    val kmDefault = ctx.findKode("KAS_MASUK").ifBlank { "4421011003" }
    val akunMap = mutableMapOf<String, Double>()
    allItems.forEach { item ->
        val ak = pjExtractBankKode(item.kodeAkun).ifBlank { kmDefault }
        akunMap[ak] = (akunMap[ak] ?: 0.0) + item.jumlah
    }
    val total = akunMap.values.sum()
    val h = PJHead(ctx.idHarian(day, "KM"), day, ctx)
    h.add(kasAkun, total, 0.0, "Kas")
    akunMap.forEach { (ak, amt) -> h.add(ak, 0.0, amt, "Kas Masuk") }
    out.add(h.head("Kas Masuk", total, "Kas Masuk", "KasMasuk"))
}

private fun pjProsesHutang(ctx: PJBangunCtx, out: MutableList<BoProsesJurnalHeadIn>, day: String, allItems: List<HutangEntity>) {
    if (allItems.isEmpty()) return
    val hutangAkun = ctx.findKode("HUTANG").ifBlank { "2211011001" }
    val kasAkun = ctx.findKode("KAS").ifBlank { "1111011001" }
    val bgBeredarAkun = ctx.findKode("BG_BEREDAR").ifBlank { "1111101002" }

    var totalBayar = 0.0; var totalTunai = 0.0
    val nonTunaiByBank = mutableMapOf<String, Double>()
    // A BG settlement needs method "bg", compared lower-cased without trimming, and a non-null
    // noBG. Everything else is a regular payment.
    val (bgHutangItems, tanpaBg) = allItems.partition { it.metodeBayar?.lowercase() == "bg" && it.noBG != null }
    tanpaBg.forEach { h ->
        totalBayar += h.bayar ?: 0.0; totalTunai += h.tunai ?: 0.0
        val it = h.nonTunai ?: 0.0
        if (it > 0) { val bk = pjExtractBankKode(h.bank); nonTunaiByBank[bk] = (nonTunaiByBank[bk] ?: 0.0) + it }
    }

    // Entry utama
    val h = PJHead(ctx.idHarian(day, "HU"), day, ctx)
    // Payables are debited by the total paid. Cash, each bank, and any part not covered by tunai
    // and nonTunai are credited, the uncovered part to Kas.
    h.add(hutangAkun, totalBayar, 0.0, "Hutang")
    if (totalTunai > 0) h.add(kasAkun, 0.0, totalTunai, "Biaya Operasional Tunai")
    nonTunaiByBank.forEach { (bk, amt) ->
        val ak = bk.ifBlank { kasAkun }
        h.add(ak, 0.0, amt, "Non-tunai${if (bk.isNotBlank()) " (${ctx.getNama(bk)})" else ""}")
    }
    val paid = totalTunai + nonTunaiByBank.values.sum()
    // Example: bayar 1,000 with tunai 600 and nonTunai 300 leaves 100, credited as an extra Kas
    // line.
    if (totalBayar > paid) h.add(kasAkun, 0.0, totalBayar - paid, "Kas")
    // The regular journal is emitted only when non-BG items exist, even though its lines are built
    // either way.
    if (tanpaBg.isNotEmpty()) out.add(h.head("Hutang", totalBayar, "Hutang", "Hutang"))

    // Jurnal BG Beredar: pisah untuk metodeBayar == "BG" & noBG ada
    if (bgHutangItems.isNotEmpty()) {
        val totalBgBayar = bgHutangItems.sumOf { it.bayar ?: 0.0 }
        // BG payments use sequence 1 and move the amount from payables to BG Beredar.
        val bg = PJHead(ctx.idHarian(day, "HU", 1), day, ctx)
        bg.add(hutangAkun, totalBgBayar, 0.0, "Hutang BG")
        bg.add(bgBeredarAkun, 0.0, totalBgBayar, "BG Beredar (Bayar Hutang)")
        out.add(bg.head("Hutang", totalBgBayar, "Hutang BG", "Hutang"))
    }
}

private fun pjProsesHutangExpedisi(ctx: PJBangunCtx, out: MutableList<BoProsesJurnalHeadIn>, day: String, allItems: List<HutangExpedisiEntity>) {
    if (allItems.isEmpty()) return
    val akunHutang = ctx.findKode("HUTANG_EXPEDISI").ifBlank { "2211021001" }
    val kasAkun = ctx.findKode("KAS").ifBlank { "1111011001" }
    val bankAkun = ctx.findKode("BANK").ifBlank { "1111021001" }
    val bgAkun = ctx.findKode("BG_BEREDAR").ifBlank { "1111101002" }
    val akunPph = ctx.findKode("HUTANG_PPH23").ifBlank { "2221021004" }

    // Each row contributes its gross jumlah, its PPh 23 and its method; pjRingkasBayarExpedisi
    // does the netting.
    val barisList = allItems.map { PjBarisBayarExpedisi(it.jumlah, it.pph23, it.metodeBayar) }
    val r = pjRingkasBayarExpedisi(barisList)
    // A day whose gross total is 0.01 or less gets no journal.
    if (r.bruto <= 0.01) return

    val h = PJHead(ctx.idHarian(day, "EX"), day, ctx)
    h.add(akunHutang, r.bruto, 0.0, "Pelunasan hutang expedisi")               // Db 2211021001
    // Example: gross 1,000 with PPh 20 paid in cash debits payables 1,000 and credits Kas 980 and
    // PPh payable 20. Buckets of 0.01 or less get no line.
    if (r.netoTunai > 0.01) h.add(kasAkun, 0.0, r.netoTunai, "Kas (bayar expedisi)")
    if (r.netoBank > 0.01) h.add(bankAkun, 0.0, r.netoBank, "Bank (bayar expedisi)")
    if (r.netoBg > 0.01) h.add(bgAkun, 0.0, r.netoBg, "BG Beredar (bayar expedisi)")
    if (r.pph > 0.01) h.add(akunPph, 0.0, r.pph, "PPh 23 jasa ekspedisi (dipotong)") // Kr 2221021004
    out.add(h.head("Hutang Expedisi", r.bruto, "Hutang Expedisi", "HutangExpedisi"))
}

private fun pjProsesPiutang(ctx: PJBangunCtx, out: MutableList<BoProsesJurnalHeadIn>, day: String, allItems: List<PiutangEntity>) {
    if (allItems.isEmpty()) return
    val piutangAkun = ctx.findKode("PIUTANG").ifBlank { "1111041001" }
    val kasAkun = ctx.findKode("KAS").ifBlank { "1111011001" }
    val bgBeredarAkun = ctx.findKode("BG_BEREDAR").ifBlank { "1111101002" }

    var totalBayar = 0.0; var totalTunai = 0.0
    val nonTunaiByBank = mutableMapOf<String, Double>()
    // Same BG rule as payables: method "bg" lower-cased without trimming, plus a non-null noBG.
    val (bgPiutangItems, tanpaBg) = allItems.partition { it.metodeBayar?.lowercase() == "bg" && it.noBG != null }
    tanpaBg.forEach { h ->
        totalBayar += h.bayar ?: 0.0; totalTunai += h.tunai ?: 0.0
        val it = h.nonTunai ?: 0.0
        if (it > 0) { val bk = pjExtractBankKode(h.bank); nonTunaiByBank[bk] = (nonTunaiByBank[bk] ?: 0.0) + it }
    }

    // Entry utama
    val h = PJHead(ctx.idHarian(day, "PI"), day, ctx)
    if (totalTunai > 0) h.add(kasAkun, totalTunai, 0.0, "Kas Keluar")
    nonTunaiByBank.forEach { (bk, amt) ->
        val ak = bk.ifBlank { kasAkun }
        h.add(ak, amt, 0.0, "Non-tunai${if (bk.isNotBlank()) " (${ctx.getNama(bk)})" else ""}")
    }
    val paid = totalTunai + nonTunaiByBank.values.sum()
    // Mirror of payables: cash and banks are debited, any part of bayar they do not cover is
    // debited to Kas, and receivables are credited with the full bayar.
    if (totalBayar > paid) h.add(kasAkun, totalBayar - paid, 0.0, "Kas")
    h.add(piutangAkun, 0.0, totalBayar, "Piutang")
    if (tanpaBg.isNotEmpty()) out.add(h.head("Piutang", totalBayar, "Piutang", "Piutang"))

    // Jurnal BG Beredar: pisah untuk metodeBayar == "BG" & noBG ada
    if (bgPiutangItems.isNotEmpty()) {
        val totalBgBayar = bgPiutangItems.sumOf { it.bayar ?: 0.0 }
        // BG receipts use sequence 1 and move the amount from receivables to BG Beredar.
        val bg = PJHead(ctx.idHarian(day, "PI", 1), day, ctx)
        bg.add(bgBeredarAkun, totalBgBayar, 0.0, "BG Beredar (Terima Piutang)")
        bg.add(piutangAkun, 0.0, totalBgBayar, "Piutang BG")
        out.add(bg.head("Piutang", totalBgBayar, "Piutang BG", "Piutang"))
    }
}

private fun pjProsesReturJual(
    ctx: PJBangunCtx,
    out: MutableList<BoProsesJurnalHeadIn>,
    day: String,
    allHeads: List<ReturJualHeadEntity>,
) {
    if (allHeads.isEmpty()) return
    val kasAkun = ctx.findKode("KAS").ifBlank { "1111011001" }
    val salesAkun = ctx.findKode("PENJUALAN").ifBlank { "4411011001" }
    val hutangPpnAkun = ctx.findKode("HUTANG_PPN").ifBlank { "2221021001" }
    val piutangAkun = ctx.findKode("PIUTANG").ifBlank { "1111041001" }

    var totalNom = 0.0; var totalTunai = 0.0; var totalPpn = 0.0
    val nonTunaiByBank = mutableMapOf<String, Double>()
    var totalPotongNota = 0.0
    val (bgItems, tanpaBg) = allHeads.partition { it.metodeBayar?.lowercase() == "bg" && it.noBG != null }
    for (h in tanpaBg) {
        totalNom += h.nominal ?: 0.0
        totalPpn += h.ppnAmount ?: 0.0
        // pjDebitRetur divides each head's nominal into cash, non-cash and offset, so the credits
        // add up to the non-negative nominal.
        val bagiDebit = pjDebitRetur(h.nominal ?: 0.0, h.tunai ?: 0.0, h.nonTunai ?: 0.0, h.metodeBayar)
        totalTunai += bagiDebit.tunai
        totalPotongNota += bagiDebit.potongNota
        if (bagiDebit.nonTunai > 0) {
            val bk = pjExtractBankKode(h.bank)
            nonTunaiByBank[bk] = (nonTunaiByBank[bk] ?: 0.0) + bagiDebit.nonTunai
        }
    }
    val h = PJHead(ctx.idHarian(day, "RJ"), day, ctx)
    // PPN is split off only when a PPN line would be allowed; otherwise the full nominal is
    // debited to sales. Example: PKP, nominal 110, PPN 10, refunded in cash gives sales 100 and
    // PPN 10 debited and Kas 110 credited.
    val ppnRetur = if (pjBolehBarisPpn(ctx.pkpAktif, totalPpn) && hutangPpnAkun.isNotBlank()) totalPpn else 0.0
    h.add(salesAkun, totalNom - ppnRetur, 0.0, "Retur Jual")
    if (ppnRetur > 0.0) h.add(hutangPpnAkun, ppnRetur, 0.0, "PPN Retur")
    if (totalTunai > 0) h.add(kasAkun, 0.0, totalTunai, "Kas Masuk")
    for ((bk, amt) in nonTunaiByBank) {
        val ak = if (bk.isBlank()) kasAkun else bk
        h.add(ak, 0.0, amt, "Non-tunai${if (bk.isNotBlank()) " (${ctx.getNama(bk)})" else ""}")
    }
    // Retur jual kredit/potong nota: tidak ada uang keluar — kredit piutang
    // dagang mengurangi saldo piutang member.
    if (totalPotongNota > 0) h.add(piutangAkun, 0.0, totalPotongNota, "Potong Piutang (Retur Jual)")
    // Emitted only when non-BG returns exist.
    if (tanpaBg.isNotEmpty()) out += h.head("Retur Jual", totalNom, "Retur Jual", "ReturJualHead")

    // --- Retur Jual BG → BG Beredar ---
    val bgBeredarAkun = ctx.findKode("BG_BEREDAR").ifBlank { "1111101002" }
    if (bgItems.isNotEmpty()) {
        var totalBgNom = 0.0
        for (hbg in bgItems) {
            totalBgNom += hbg.nominal ?: 0.0
        }
        val bg = PJHead(ctx.idHarian(day, "RJ"), day, ctx)
        // BG returns debit sales with the full nominal, with no PPN split, against BG Beredar.
        bg.add(salesAkun, totalBgNom, 0.0, "Retur Penjualan BG")
        bg.add(bgBeredarAkun, 0.0, totalBgNom, "BG Beredar (Retur Jual)")
        out += bg.head("Retur Jual", totalBgNom, "Retur Jual BG", "ReturJualHead")
    }
}

private fun pjProsesReturBeli(
    ctx: PJBangunCtx,
    out: MutableList<BoProsesJurnalHeadIn>,
    day: String,
    allHeads: List<ReturBeliHeadEntity>,
    returBeliDetail: Map<String, List<ReturBeliDetailEntity>>,
) {
    if (allHeads.isEmpty()) return
    val kasAkun = ctx.findKode("KAS").ifBlank { "1111011001" }
    val persediaanAkun = ctx.findKode("PERSEDIAAN").ifBlank { "1111031001" }
    val hutangPpnAkun = ctx.findKode("HUTANG_PPN").ifBlank { "2221021001" }
    // Potongan hutang toko (member kredit / potong nota eksplisit) → debit
    // akun HUTANG, bukan kas — tidak ada uang keluar.
    val hutangAkun = ctx.findKode("HUTANG").ifBlank { "2211011001" }

    var totalNom = 0.0; var totalTunai = 0.0; var totalPpn = 0.0; var totalDpp = 0.0
    val nonTunaiByBank = mutableMapOf<String, Double>()
    var totalPotongNota = 0.0
    val (bgItems, tanpaBg) = allHeads.partition { it.metodeBayar?.lowercase() == "bg" && it.noBG != null }
    for (h in tanpaBg) {
        totalNom += h.total ?: 0.0
        totalPpn += h.ppnAmount ?: 0.0
        totalDpp += h.dpp ?: 0.0
        val bagiDebit = pjDebitRetur(h.total ?: 0.0, h.tunai ?: 0.0, h.nonTunai ?: 0.0, h.metodeBayar)
        totalTunai += bagiDebit.tunai
        totalPotongNota += bagiDebit.potongNota
        if (bagiDebit.nonTunai > 0) {
            val bk = pjExtractBankKode(h.bank)
            nonTunaiByBank[bk] = (nonTunaiByBank[bk] ?: 0.0) + bagiDebit.nonTunai
        }
    }
    val h = PJHead(ctx.idHarian(day, "RB"), day, ctx)
    // Refunds are debits here, because money or a debt offset comes back; inventory and PPN are
    // credited below.
    if (totalTunai > 0) h.add(kasAkun, totalTunai, 0.0, "Retur Pembelian (kas kembali)")
    for ((bk, amt) in nonTunaiByBank) {
        val ak = if (bk.isBlank()) kasAkun else bk
        h.add(ak, amt, 0.0, "Non-tunai${if (bk.isNotBlank()) " (${ctx.getNama(bk)})" else ""}")
    }
    // Potong hutang = debit HUTANG (mengurangi saldo hutang).
    if (totalPotongNota > 0) h.add(hutangAkun, totalPotongNota, 0.0, "Potong Hutang (Retur Beli)")
    // Nilai HPP per nota (qty × hpp detail); selisih HPP − nominal retur
    // (minimal 0) ikut dibagi oleh pjReturBeli, bagian biaya dibebankan ke
    // beban operasional.
    val hppPerNota = allHeads.associate { rb ->
        rb.noTrx to (returBeliDetail[rb.noTrx] ?: emptyList()).sumOf { (it.qty ?: 0.0) * (it.hpp ?: 0.0) }
    }
    // Only non-BG notes feed this excess. Example for a non-PKP company: nominal 100 and detail
    // HPP 120 give an excess of 20, so inventory is credited 120, cost is debited 20 and the
    // refund is debited 100.
    val selisihRetur = (tanpaBg.sumOf { hppPerNota[it.noTrx] ?: 0.0 } - totalNom).coerceAtLeast(0.0)
    // PPN is passed only for a PKP company; otherwise pjReturBeli treats the return as PPN-free.
    val bagiRetur = pjReturBeli(totalNom, totalDpp, if (ctx.pkpAktif) totalPpn else 0.0, selisihRetur)
    if (bagiRetur.biaya > 0.01) {
        val biayaAkun = ctx.findKode("BY_OPERASIONAL").ifBlank { "5521021001" }
        h.add(biayaAkun, bagiRetur.biaya, 0.0, "PPN Retur Beli tidak kembali")
    }
    h.add(persediaanAkun, 0.0, bagiRetur.persediaan, "Retur Beli")
    if (pjBolehBarisPpn(ctx.pkpAktif, bagiRetur.ppn) && hutangPpnAkun.isNotBlank()) h.add(hutangPpnAkun, 0.0, bagiRetur.ppn, "PPN Retur Beli")
    // As with sales returns, this journal is kept only when non-BG returns exist.
    if (tanpaBg.isNotEmpty()) out += h.head("Retur Beli", totalNom, "Retur Beli", "ReturBeliHead")

    // --- Retur Beli BG → BG Beredar ---
    val bgBeredarAkun = ctx.findKode("BG_BEREDAR").ifBlank { "1111101002" }
    if (bgItems.isNotEmpty()) {
        var totalBgNom = 0.0; var totalBgDpp = 0.0; var totalBgPpn = 0.0; var totalBgHpp = 0.0
        for (hbg in bgItems) {
            totalBgNom += hbg.total ?: 0.0; totalBgDpp += hbg.dpp ?: 0.0; totalBgPpn += hbg.ppnAmount ?: 0.0
            totalBgHpp += hppPerNota[hbg.noTrx] ?: 0.0
        }
        // BG returns use the same per-note HPP map and split as the regular part, but the whole
        // nominal is debited to BG Beredar.
        val bagiBg = pjReturBeli(totalBgNom, totalBgDpp, if (ctx.pkpAktif) totalBgPpn else 0.0,
            (totalBgHpp - totalBgNom).coerceAtLeast(0.0))
        val bg = PJHead(ctx.idHarian(day, "RB"), day, ctx)
        bg.add(bgBeredarAkun, totalBgNom, 0.0, "BG Beredar (Retur Beli)")
        if (bagiBg.biaya > 0.01) {
            val biayaAkun = ctx.findKode("BY_OPERASIONAL").ifBlank { "5521021001" }
            bg.add(biayaAkun, bagiBg.biaya, 0.0, "PPN Retur Beli BG tidak kembali")
        }
        bg.add(persediaanAkun, 0.0, bagiBg.persediaan, "Retur Pembelian BG")
        if (pjBolehBarisPpn(ctx.pkpAktif, bagiBg.ppn) && hutangPpnAkun.isNotBlank()) {
            bg.add(hutangPpnAkun, 0.0, bagiBg.ppn, "PPN Retur Beli BG")
        }
        out += bg.head("Retur Beli", totalBgNom, "Retur Beli BG", "ReturBeliHead")
    }
}

private fun pjProsesUangMukaSupplier(
    ctx: PJBangunCtx, out: MutableList<BoProsesJurnalHeadIn>, day: String,
    allItems: List<UangMukaSupplierEntity>
) {
    if (allItems.isEmpty()) return
    val uangMukaAkun = ctx.findKode("UANG_MUKA_SUPPLIER").ifBlank { "1111041001" }
    val kasAkun      = ctx.findKode("KAS").ifBlank { "1111011001" }
    val bgBeredarAkun = ctx.findKode("BG_BEREDAR").ifBlank { "1111101002" }

    // Everything not paid by BG is handled here. Methods other than tunai count as transfers.
    val tunaiTransferItems = allItems.filter { it.metodeBayar.lowercase() != "bg" }
    if (tunaiTransferItems.isNotEmpty()) {
        var totalJumlah = 0.0; var totalTunai = 0.0
        val nonTunaiByBank = linkedMapOf<String, Double>()
        for (h in tunaiTransferItems) {
            totalJumlah += h.jumlah
            // Cash goes to Kas. Any other method is credited to the bank code read from noRef, or
            // to Kas when none can be read.
            if (h.metodeBayar.lowercase() == "tunai") { totalTunai += h.jumlah }
            else { val bk = pjExtractBankKode(h.noRef); nonTunaiByBank[bk] = (nonTunaiByBank[bk] ?: 0.0) + h.jumlah }
        }
        val h = PJHead(ctx.idHarian(day, "UM"), day, ctx)
        h.add(uangMukaAkun, totalJumlah, 0.0, "Uang Muka Supplier")
        if (totalTunai > 0) h.add(kasAkun, 0.0, totalTunai, "Uang Muka Supplier (tunai)")
        for ((bk, amt) in nonTunaiByBank) {
            val ak = bk.ifBlank { kasAkun }
            h.add(ak, 0.0, amt, "Transfer" + if (bk.isNotBlank()) " (${ctx.getNama(bk)})" else "")
        }
        out.add(h.head("Uang Muka Supplier", totalJumlah, "Uang Muka Supplier", "UangMukaSupplier"))
    }

    // BG advances need a non-null noRef. They debit the advance account against BG Beredar.
    val bgItems = allItems.filter { it.metodeBayar.lowercase() == "bg" && it.noRef != null }
    if (bgItems.isNotEmpty()) {
        val totalBg = bgItems.sumOf { it.jumlah }
        val bg = PJHead(ctx.idHarian(day, "UM"), day, ctx)
        bg.add(uangMukaAkun, totalBg, 0.0, "Uang Muka Supplier BG")
        bg.add(bgBeredarAkun, 0.0, totalBg, "BG Beredar (DP Supplier)")
        out.add(bg.head("Uang Muka Supplier", totalBg, "Uang Muka Supplier BG", "UangMukaSupplier"))
    }
}

private fun pjProsesStockOpname(
    ctx: PJBangunCtx, out: MutableList<BoProsesJurnalHeadIn>, day: String,
    allItems: List<StockOpnameEntity>
) {
    if (allItems.isEmpty()) return
    val persediaanAkun = ctx.findKode("PERSEDIAAN").ifBlank { "1111031001" }
    val penyesuaianAkun = ctx.findKode("BY_STOK").ifBlank { "5511011004" }
    var totalLebih = 0.0; var totalKurang = 0.0
    for (item in allItems) {
        // subTotal when non-zero, otherwise selisih × hpp
        val nilai = (item.subTotal ?: 0.0).takeIf { it != 0.0 } ?: ((item.selisih ?: 0.0) * (item.hpp ?: 0.0))
        // Example: subTotal 0, selisih -3 and hpp 2,000 give -6,000, added to the shortage as
        // 6,000. A value of exactly 0 is ignored.
        if (nilai > 0) totalLebih += nilai else if (nilai < 0) totalKurang += -nilai
    }
    val baris = pjBarisPenyesuaianStok(totalLebih, totalKurang, persediaanAkun, penyesuaianAkun)
    // When both totals are 0.01 or less there are no lines and no journal.
    if (barisEmpty(baris)) return
    val h = PJHead(ctx.idHarian(day, "SO"), day, ctx)
    for (b in baris) h.add(b.akun, b.debet, b.kredit, b.keterangan)
    // The nominal adds surplus and shortage as absolute amounts instead of netting them.
    out.add(h.head("Stock Opname", totalLebih + totalKurang, "Penyesuaian Stok", "StockOpname"))
}

private fun barisEmpty(baris: List<PjBarisStok>): Boolean = baris.isEmpty()

// ── Routes ───────────────────────────────────────────────────────────────────

internal suspend fun installBoProsesJurnalRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? {
    // Looks up the tenant database by the trimmed email. A null result is passed on to the caller.
    return registryService.getTenantDb(email.trim())
}

private fun installBoProsesJurnalRoutesEmailJurnal(call: RoutingCall, bodyEmail: String?): String {
    val fromAdmin = emailPbDariCall(call)
    // The email taken from the call by emailPbDariCall comes first. The body's email, trimmed, is
    // used only when that one is blank.
    return fromAdmin.ifBlank { bodyEmail.orEmpty().trim() }
}

private suspend fun <T> installBoProsesJurnalRoutesBodyJurnal(call: RoutingCall, parser: (String) -> T): T? {
    return try {
        // Uses the body's declared charset, or UTF-8 when none is given. A malformed Content-Type
        // becomes a BadRequestException, but the outer catch turns it into null, as it does any
        // read or parse failure.
        val charset = try { call.request.contentCharset() ?: Charsets.UTF_8 } catch (e: BadContentTypeFormatException) { throw BadRequestException("Illegal Content-Type format: ${call.request.headers["Content-Type"]}", e) }
        val textContent = call.receive<ByteReadChannel>().readBuffer().readText(charset = charset)
        // A blank body yields null without calling the parser.
        if (textContent.isBlank()) null else parser(textContent)
    } catch (e: Exception) { null }
}

/**
 * Registers two GET and two POST endpoints, all relative to the prefix installed above.
 */
private fun Route.installBoProsesJurnalRoutesEndpoints(registryService: RegistryService) {
    get("/init", BoProsesJurnalRoutesInstallBoProsesJurnalRoutesClosure1x1(registryService))
    get("/preview") { BoProsesJurnalPreviewHandler(registryService)(call) }
    post("/proses") { prosesJurnal(registryService) }
    post("/batal") { boProsesJurnalBatalHandler(registryService) }
}

private fun JsonBuilder.boProsesJurnalJsonConfig() {
    ignoreUnknownKeys = true
}


private fun tanggalBiayaOperasional(item: BiayaOperasionalEntity): String? = item.tanggal

private fun tanggalKasKeluar(item: KasKeluarEntity): String? = item.tanggal

private fun tanggalKasMasuk(item: KasMasukEntity): String? = item.tanggal

private fun tanggalHutang(item: HutangEntity): String? = item.tanggal

private fun tanggalHutangExpedisi(item: HutangExpedisiEntity): String? = item.tanggal

private fun tanggalPiutang(item: PiutangEntity): String? = item.tanggal

private fun tanggalReturJual(item: ReturJualHeadEntity): String? = item.tanggal

private fun tanggalReturBeli(item: ReturBeliHeadEntity): String? = item.tanggal

private fun tanggalUangMukaSupplier(item: UangMukaSupplierEntity): String? = item.tanggal

private fun tanggalStockOpname(item: StockOpnameEntity): String? = item.tanggal

// ── Util ──────────────────────────────────────────────────────────────────────

private fun pjProsesPenjualanNotaBg(h: JualHeadEntity): Boolean =
    h.metodeBayar?.trim()?.lowercase() == "bg" && h.noBG != null

/**
 * Same test as for sales notes: the method, trimmed and lower-cased, must be bg and noBG must be
 * present. The payable, receivable and return partitions do not trim the method.
 */
private fun pjProsesPembelianNotaBg(h: BeliHeadEntity): Boolean =
    h.metodeBayar?.trim()?.lowercase() == "bg" && h.noBG != null
