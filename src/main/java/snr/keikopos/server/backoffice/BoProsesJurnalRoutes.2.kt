package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase

/**
 * Fungsi akun Connected Account yang pemetaannya divalidasi terhadap daftar CoA sebelum
 * proses jurnal. Fungsi di luar set ini tidak memblokir proses.
 */
private val FUNGSI_AKUN_PROSES_JURNAL = setOf(
    "biayaoperasi",
    "cogs",
    "diskonperoleh",
    "hutangdagang",
    "hutangexpedisi",
    "pendapatanlain",
    "persediaan",
    "prive",
    "retur",
    "selisihkas",
    "selisihpersediaan",
    "setoranpemilik",
    "uangmuka",
)

/**
 * Bangun jurnal untuk periode [dari]..[sampai]: muat data tiap modul, validasi pemetaan akun,
 * lalu proses per hari menjadi [BoProsesJurnalHeadIn] (sumber yang sudah ada di
 * [existingSourceIds] dilewati). Modul yang error dicatat ke daftar error dan proses berlanjut.
 */
private suspend fun bangunJurnalPeriode(
    db: KeikoDatabase,
    dari: String,
    sampai: String,
    existingSourceIds: Set<String>,
): Triple<List<BoProsesJurnalHeadIn>, List<String>, List<BoProsesJurnalPemetaanRow>> {
    val errors = mutableListOf<String>()

    val connected = try {
        db.connectedAccountDao().selectAllList()
    } catch (e: Exception) {
        errors += "Gagal memuat Connected Account: ${e.message}"
        emptyList()
    }
    // If the CoA load fails this set is empty, so every non-blank mapping of a listed function
    // counts as missing and the whole run is refused.
    val kodeAkunValid = try {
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
    if (pemetaanHilang.isNotEmpty()) {
        pemetaanHilang.forEach {
            // One error line per offending mapping, so several broken functions are all reported
            // in a single run.
            errors += "Pemetaan akun '${it.functionCode}' menunjuk ${it.kodeAkun} " +
                "yang tidak ada di daftar CoA — perbaiki di Akuntansi > Connected Account."
        }
        // Any missing mapping returns before any module is loaded, so the result then has no heads
        // and the third element lists the offending rows; otherwise that element is always empty.
        return Triple(emptyList(), errors, pemetaanHilang)
    }

    // PKP mengikuti profil perusahaan; bila gagal dibaca dianggap PKP.
    val isPkp = try {
        // A missing company profile gives null, which is not equal to 1, so it is treated as
        // non-PKP; only an exception falls back to PKP.
        db.perusahaanDao().getPerusahaan()?.pkp == 1
    } catch (e: Exception) {
        true
    }
    // With duplicate function codes, associate keeps the last row's account.
    val connectedMap = connected.associate { it.functionCode to it.kodeAkun }
    val akunNamaMap = try {
        db.akunDao().selectAllList().filter { it.isDeleted == 0 }.associate { it.kodeAkun to it.nama }
    } catch (e: Exception) {
        emptyMap()
    }
    val barangTypeMap = try {
        db.barangDao().selectAllVBarang().associate { it.kode to it.tipeProduk }
    } catch (e: Exception) {
        emptyMap()
    }
    // Detail jual di periode, dikelompokkan per noTrx.
    val jualDetailMap = try {
        // The upper bound carries an explicit end-of-day time so transactions timestamped on the
        // last day are included; the lower bound is the bare date, which sorts before any time on
        // that day.
        db.jualDao().selectDetailsByPeriod(dari, "$sampai 23:59:59").groupBy { it.noTrx }
    } catch (e: Exception) {
        emptyMap()
    }
    val ctx = PJBangunCtx(connectedMap, akunNamaMap, barangTypeMap, isPkp, existingSourceIds, jualDetailMap)
    val heads = mutableListOf<BoProsesJurnalHeadIn>()

    val totalHari = pjDaysBetween(dari, sampai)

    // Seluruh periode dibaca di depan per modul, lalu loop per tanggal menyaringnya di memori.
    val batasSemua = 100_000L
    val biayaAll = try {
        db.biayaOperasionalDao().selectPagedAktif("", "$dari 00:00:00", "$sampai 23:59:59", batasSemua, 0L)
    } catch (e: Exception) {
        errors += "Gagal memuat Biaya Operasional: ${e.message}"
        emptyList()
    }
    val kasKeluarAll = try {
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
        // Hutang Expedisi and Uang Muka Supplier are loaded without a period bound; the per-day
        // filter below keeps only rows dated inside the period.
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
        // If the retur beli heads failed to load, this asks for details of an empty list.
        db.returBeliDao().selectDetailsByNoTrxList(returBeliAll.map { it.noTrx }).groupBy { it.noTrx }
    } catch (e: Exception) {
        emptyMap()
    }

    // Days are processed in date order and each module appends to heads in a fixed order, so heads
    // come out sorted by date, then by module.
    for (offset in 0 until totalHari) {
        val tanggal = pjDateAtDay(dari, offset)

        // Penjualan dan pembelian dibaca per tanggal; sumber yang sudah dijurnal dan yang terhapus dilewati.
        val jualHead = try {
            // Sales and purchases are queried one day at a time, so a failure on one day only
            // loses that day.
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
        // Catching Throwable also records errors such as stack overflow, so a single bad record
        // cannot stop later modules or days.
        try { pjProsesPembelian(ctx, heads, tanggal, beliHead) } catch (e: Throwable) { errors += "Pembelian $tanggal: ${e.message}" }
        try { pjProsesBiayaOps(ctx, heads, tanggal, biayaAll.bangunJurnalPeriodePada({ it.tanggal }, tanggal)) } catch (e: Throwable) { errors += "BiayaOps $tanggal: ${e.message}" }
        try { pjProsesKasKeluar(ctx, heads, tanggal, kasKeluarAll.bangunJurnalPeriodePada({ it.tanggal }, tanggal)) } catch (e: Throwable) { errors += "KasKeluar $tanggal: ${e.message}" }
        try { pjProsesKasMasuk(ctx, heads, tanggal, kasMasukAll.bangunJurnalPeriodePada({ it.tanggal }, tanggal)) } catch (e: Throwable) { errors += "KasMasuk $tanggal: ${e.message}" }
        try { pjProsesHutang(ctx, heads, tanggal, hutangAll.bangunJurnalPeriodePada({ it.tanggal }, tanggal)) } catch (e: Throwable) { errors += "Hutang $tanggal: ${e.message}" }
        try { pjProsesHutangExpedisi(ctx, heads, tanggal, hutangExpAll.bangunJurnalPeriodePada({ it.tanggal }, tanggal)) } catch (e: Throwable) { errors += "HutangExpedisi $tanggal: ${e.message}" }
        try { pjProsesPiutang(ctx, heads, tanggal, piutangAll.bangunJurnalPeriodePada({ it.tanggal }, tanggal)) } catch (e: Throwable) { errors += "Piutang $tanggal: ${e.message}" }
        try { pjProsesReturJual(ctx, heads, tanggal, returJualAll.bangunJurnalPeriodePada({ it.tanggal }, tanggal)) } catch (e: Throwable) { errors += "ReturJual $tanggal: ${e.message}" }
        try { pjProsesReturBeli(ctx, heads, tanggal, returBeliAll.bangunJurnalPeriodePada({ it.tanggal }, tanggal), returBeliDetails) } catch (e: Throwable) { errors += "ReturBeli $tanggal: ${e.message}" }
        try { pjProsesUangMukaSupplier(ctx, heads, tanggal, uangMukaPeriode.bangunJurnalPeriodePada({ it.tanggal }, tanggal)) } catch (e: Throwable) { errors += "UangMukaSupplier $tanggal: ${e.message}" }
        try { pjProsesStockOpname(ctx, heads, tanggal, opnamePeriode.bangunJurnalPeriodePada({ it.tanggal }, tanggal)) } catch (e: Throwable) { errors += "StockOpname $tanggal: ${e.message}" }
    }
    // A partial result is still returned when errors occurred; callers must inspect the error list
    // to tell a complete run from a partial one.
    return Triple(heads, errors, emptyList())
}

/** Filter helper: ambil entitas yang tersimpan PER TANGGAL (substring 0..10). */
private fun <T> List<T>.bangunJurnalPeriodePada(selector: (T) -> String, tanggal: String): List<T> =
    filter { selector(it).substring(0, minOf(10, selector(it).length)) == tanggal }
