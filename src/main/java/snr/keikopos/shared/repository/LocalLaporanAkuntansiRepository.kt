/*
 * Builds the balance sheet, the profit and loss, the cash flow, the equity changes and the monthly
 * profit and loss. Balances per account come from SaldoAkunRepository, and debet and kredit sums
 * for a period come from LocalJurnalRepository. Each report first loads the chart of accounts with
 * muatAkun, which joins every account with its header, group and category into an Info. Accounts
 * are then sorted by the whole words of those names (ada) and by their AKTIVA or PASSIVA side.
 * Balances arrive on the account's normal side and are moved to the kredit side with
 * kreditPositif. Balances at the start of a period are taken at dariMs - 1.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.MutasiAkun
import snr.keikopos.db.entities.AkunEntity

/**
 * Balance-sheet line: [saldo] on its side ([isDebet] true for AKTIVA, false for PASSIVA), so that a
 * contra account shows a negative balance.
 */
data class NeracaMutasiItem(
    val kodeAkun: String,
    val namaAkun: String,
    val namaCategory: String,
    val isDebet: Boolean,
    val saldo: Double,
)

/**
 * nominal is positive for revenue on the kredit side and for HPP or costs on the debet side.
 */
data class LabaRugiItem(val kodeAkun: String, val namaAkun: String, val nominal: Double)

/** One amount of a report for the period asked for. */
data class NilaiLaporan(val current: Double)

/**
 * labaKotor = pendapatan - hpp, and labaBersih = labaKotor - biayaOperasional.
 */
data class LabaRugi(
    val pendapatanItems: List<LabaRugiItem>,
    val hppItems: List<LabaRugiItem>,
    val biayaItems: List<LabaRugiItem>,
    val pendapatan: NilaiLaporan,
    val hpp: NilaiLaporan,
    val labaKotor: NilaiLaporan,
    val biayaOperasional: NilaiLaporan,
    val labaBersih: NilaiLaporan,
)

/** Cash flow attributed to one counter account (positive = cash in). */
data class ArusKasItem(val nama: String, val jumlah: Double)

/**
 * kenaikanBersih is the sum of all counter-account flows. kasAwal and kasAkhir are cash balances
 * read separately at dariMs - 1 and at sampaiMs.
 */
data class ArusKas(
    val operasi: List<ArusKasItem>,
    val investasi: List<ArusKasItem>,
    val pendanaan: List<ArusKasItem>,
    val totalOperasi: Double,
    val totalInvestasi: Double,
    val totalPendanaan: Double,
    val kenaikanBersih: Double,
    val kasAwal: Double,
    val kasAkhir: Double,
)

/**
 * Both lists hold positive amounts; modalAkhir = modalAwal + the sum of penambahan - the sum of
 * pengurangan.
 */
data class PerubahanModal(
    val modalAwal: Double,
    val penambahan: List<ArusKasItem>,
    val pengurangan: List<ArusKasItem>,
    val modalAkhir: Double,
)

/** Profit-and-loss line of an account per month (1..12) of a year. */
data class LabaRugiBulananItem(val namaAkun: String, val perBulan: Map<Int, Double>, val totalYtd: Double)

/**
 * labaBersihPerBulan has one entry per month in activeMonths, and labaBersihYtd is the sum of
 * those entries.
 */
data class LabaRugiMultiBulan(
    val activeMonths: List<Int>,
    val pendapatanItems: List<LabaRugiBulananItem>,
    val biayaItems: List<LabaRugiBulananItem>,
    val labaBersihPerBulan: Map<Int, Double>,
    val labaBersihYtd: Double,
)

/**
 * Accounting reports of one tenant database, from the chart of accounts and the live journals.
 * Profit-and-loss accounts are those with isIncomeStatement = 1, all others are balance-sheet
 * accounts; a balance-sheet account is on the AKTIVA side when its category is AKTIVA, or, when
 * the category is neither AKTIVA nor PASSIVA, when its normal side is debet. Times are epoch millis
 * read as UTC.
 */
class LocalLaporanAkuntansiRepository(
    private val db: KeikoDatabase,
    private val saldoAkunRepo: SaldoAkunRepository,
    private val jurnalRepo: LocalJurnalRepository,
) {
    /** An account with the words of its name and of its header, group and category names. */
    private class Info(val akun: AkunEntity, val kategori: String, nama: String) {
        /**
         * Every run of characters other than A-Z and 0-9 becomes one space, and the text is framed
         * by spaces, so ada matches whole words only. Example: "Kas-Besar" becomes " KAS BESAR ",
         * which matches "KAS"; "Kasir" does not match "KAS".
         */
        private val kata = " " + nama.uppercase().replace(Regex("[^A-Z0-9]+"), " ") + " "
        val kode get() = akun.kodeAkun
        val labaRugi get() = akun.isIncomeStatement == 1
        /**
         * kategori is empty when the header, group or category chain is broken. In that case the
         * account's normal side decides its side.
         */
        val aktiva get() = kategori == "AKTIVA" || (kategori != "PASSIVA" && akun.normalDebet)
        /** Whether one of [frasa] (upper-case words) appears among those words. */
        fun ada(vararg frasa: String) = frasa.any { kata.contains(" $it ") }

        /** Balance on the kredit side from a balance on the account's normal side. */
        fun kreditPositif(saldo: Double) = if (akun.normalDebet) -saldo else saldo
    }

    // Loads the four chart tables once for each report and joins them in memory by id. A missing
    // header or group leaves its name out, and a missing category gives an empty kategori.
    private suspend fun muatAkun(): List<Info> {
        val kategori = db.akunCategoryDao().selectAllList().associate { it.id to it.nama.trim().uppercase() }
        val group = db.akunGroupDao().selectAllList().associateBy { it.id }
        val header = db.akunHeaderDao().selectAllList().associateBy { it.id }
        return db.akunDao().selectAllList().map { a ->
            val h = header[a.headerId]
            val g = h?.let { group[it.groupId] }
            val k = g?.let { kategori[it.categoryId] }.orEmpty()
            // The words searched include the header, group and category names, so a header named
            // "Kas" tags every account under it as KAS.
            Info(a, k, listOfNotNull(a.nama, h?.nama, g?.nama, k).joinToString(" "))
        }
    }

    /**
     * Balance sheet at the end of the day of [sampaiMs], with the unclosed profit as "Laba (Rugi)
     * Berjalan" on PASSIVA.
     */
    suspend fun getNeraca(sampaiMs: Long): List<NeracaMutasiItem> {
        // Only the date part of the bound is passed, so the balance is asked for the day, not for
        // the exact time.
        val saldo = saldoAkunRepo.saldoPerAkun(tanggalJurnal(sampaiMs).take(10))
        val akun = muatAkun()
        val neraca = akun.filter { !it.labaRugi }.mapNotNull { info ->
            val s = saldo[info.kode] ?: 0.0
            // A deleted account is dropped only when its balance is zero; a deleted account that
            // still has a balance stays on the report.
            if (s == 0.0 && info.akun.isDeleted != 0) return@mapNotNull null
            // The balance is shown on the side of the report. Example: an AKTIVA account with
            // normal debet and balance 500 gives kreditPositif -500, shown as 500. An AKTIVA
            // account with normal kredit and balance 100 is shown as -100.
            val sisiSaldo = if (info.aktiva) -info.kreditPositif(s) else info.kreditPositif(s)
            NeracaMutasiItem(info.kode, info.akun.nama, if (info.aktiva) "AKTIVA" else "PASSIVA", info.aktiva, sisiSaldo)
        }
        // The unclosed profit is every profit-and-loss balance on the kredit side. Example:
        // revenue of 1000 (normal kredit) and a cost of 600 (normal debet) give 1000 - 600 = 400.
        val laba = akun.filter { it.labaRugi }.sumOf { it.kreditPositif(saldo[it.kode] ?: 0.0) }
        // The profit line has an empty code because no account stands behind it.
        return neraca + NeracaMutasiItem("", "Laba (Rugi) Berjalan", "PASSIVA", false, laba)
    }

    /** Profit and loss of the journals dated from [dariMs] to [sampaiMs], closing journals left out. */
    suspend fun getLabaRugi(dariMs: Long, sampaiMs: Long): LabaRugi {
        // Closing journals are left out so that a year-end closing in the period does not cancel
        // the revenue and costs it closes.
        val mutasi = jurnalRepo.mutasiPerAkun(tanggalJurnal(dariMs), tanggalJurnal(sampaiMs), tanpaPenutup = true)
        // This is null when no account is connected to the HPP function; only the name test below
        // then applies.
        val kodeHpp = kodeFungsi("HPP")
        val pendapatan = mutableListOf<LabaRugiItem>()
        val hpp = mutableListOf<LabaRugiItem>()
        val biaya = mutableListOf<LabaRugiItem>()
        for (info in muatAkun().filter { it.labaRugi }) {
            // Accounts with no movement in the period get no line.
            val m = mutasi[info.kode] ?: continue
            val debetMinusKredit = m.debet - m.kredit
            // The revenue test comes first, so an account with normal kredit that is named HPP
            // still counts as revenue.
            when {
                // The sign of revenue is flipped: kredit 1000 and debet 0 give a nominal of 1000.
                info.pendapatan -> pendapatan += LabaRugiItem(info.kode, info.akun.nama, -debetMinusKredit)
                info.kode == kodeHpp || info.ada("HPP", "HARGA POKOK") ->
                    hpp += LabaRugiItem(info.kode, info.akun.nama, debetMinusKredit)
                else -> biaya += LabaRugiItem(info.kode, info.akun.nama, debetMinusKredit)
            }
        }
        val totalPendapatan = pendapatan.sumOf { it.nominal }
        val labaKotor = totalPendapatan - hpp.sumOf { it.nominal }
        val totalBiaya = biaya.sumOf { it.nominal }
        return LabaRugi(
            pendapatan, hpp, biaya, NilaiLaporan(totalPendapatan), NilaiLaporan(hpp.sumOf { it.nominal }),
            NilaiLaporan(labaKotor), NilaiLaporan(totalBiaya), NilaiLaporan(labaKotor - totalBiaya),
        )
    }

    /** Revenue accounts: category, group or header named PENDAPATAN, or normal side kredit. */
    private val Info.pendapatan get() = ada("PENDAPATAN") || !akun.normalDebet

    // Account code connected to a function code, or null when none is connected.
    private suspend fun kodeFungsi(fungsi: String) = db.connectedAccountDao().selectByFunctionCode(fungsi)?.kodeAkun

    /**
     * Cash flow from [dariMs] to [sampaiMs]. Cash accounts are the AKTIVA accounts named KAS or BANK
     * (by themselves or their header, group or category) and the accounts of the KAS and BANK
     * functions. In every journal that touches a cash account, each other line is a flow of
     * kredit - debet on its account: investing for accounts named TETAP or INVESTASI, financing
     * for MODAL, EKUITAS, PRIVE, LABA DITAHAN or JANGKA PANJANG, operating otherwise.
     */
    suspend fun getArusKas(dariMs: Long, sampaiMs: Long): ArusKas {
        val akun = muatAkun()
        val fungsiKas = setOfNotNull(kodeFungsi("KAS"), kodeFungsi("BANK"))
        // Cash accounts are balance-sheet AKTIVA accounts named KAS or BANK, plus the accounts
        // connected to the KAS and BANK functions.
        val kas = akun.filter { !it.labaRugi && it.aktiva && (it.ada("KAS", "BANK") || it.kode in fungsiKas) }
        val kodeKas = kas.map { it.kode }.toSet()
        val arus = mutableMapOf<String, Double>()
        // Lines are grouped by journal, and only journals with a cash line are kept. Each non-cash
        // line adds kredit - debet. Example: a sale with debet Kas 500 and kredit Penjualan 500
        // gives Penjualan +500. A transfer between Kas and Bank alone gives no flow.
        jurnalRepo.barisPeriode(tanggalJurnal(dariMs), tanggalJurnal(sampaiMs)).groupBy { it.headId }.values
            .filter { baris -> baris.any { it.kodeAkun in kodeKas } }
            .forEach { baris ->
                baris.filter { it.kodeAkun !in kodeKas }
                    .forEach { arus[it.kodeAkun] = (arus[it.kodeAkun] ?: 0.0) + it.kredit - it.debet }
            }
        val info = akun.associateBy { it.kode }
        // Zero flows are dropped and the rest are sorted by code. Key 0 is operating, 1 is
        // investing and 2 is financing. The TETAP or INVESTASI test comes first, so an account
        // that matches both lists counts as investing.
        val bagian = arus.filterValues { it != 0.0 }.toSortedMap().entries.groupBy { (kode, _) ->
            val i = info[kode]
            when {
                i?.ada("TETAP", "INVESTASI") == true -> 1
                i?.ada("MODAL", "EKUITAS", "PRIVE", "LABA DITAHAN", "JANGKA PANJANG") == true -> 2
                else -> 0
            }
        }.mapValues { (_, isi) -> isi.map { (kode, jumlah) -> ArusKasItem(info[kode]?.akun?.nama ?: kode, jumlah) } }
        // Cash balance on the debet side, summed over all cash accounts.
        fun saldoKas(saldo: Map<String, Double>) = kas.sumOf { -it.kreditPositif(saldo[it.kode] ?: 0.0) }
        val operasi = bagian[0].orEmpty()
        val investasi = bagian[1].orEmpty()
        val pendanaan = bagian[2].orEmpty()
        // kasAwal is the balance up to one millisecond before dariMs, and kasAkhir is the balance
        // up to sampaiMs.
        return ArusKas(
            operasi, investasi, pendanaan,
            operasi.sumOf { it.jumlah }, investasi.sumOf { it.jumlah }, pendanaan.sumOf { it.jumlah },
            arus.values.sum(),
            saldoKas(saldoAkunRepo.saldoPerAkun(tanggalJurnal(dariMs - 1))),
            saldoKas(saldoAkunRepo.saldoPerAkun(tanggalJurnal(sampaiMs))),
        )
    }

    /**
     * Changes of equity from [dariMs] to [sampaiMs]. Equity is the PASSIVA accounts named MODAL,
     * EKUITAS, PRIVE or LABA DITAHAN plus the unclosed profit; closing journals are left out of
     * the changes, the period's profit or loss is one change of its own.
     */
    suspend fun getPerubahanModal(dariMs: Long, sampaiMs: Long): PerubahanModal {
        val akun = muatAkun()
        // Equity accounts are PASSIVA balance-sheet accounts whose words include MODAL, EKUITAS,
        // PRIVE or LABA DITAHAN.
        val modal = akun.filter { !it.labaRugi && !it.aktiva && it.ada("MODAL", "EKUITAS", "PRIVE", "LABA DITAHAN") }
        val labaRugi = akun.filter { it.labaRugi }
        val saldoAwal = saldoAkunRepo.saldoPerAkun(tanggalJurnal(dariMs - 1))
        // Opening equity adds the profit-and-loss balances up to the millisecond before dariMs, so
        // unclosed profit counts as equity; every amount is on the kredit side.
        val modalAwal = (modal + labaRugi).sumOf { it.kreditPositif(saldoAwal[it.kode] ?: 0.0) }
        // Closing journals are left out, so their lines on equity accounts do not show as changes.
        // The period's profit appears only once, as laba.
        val mutasi = jurnalRepo.mutasiPerAkun(tanggalJurnal(dariMs), tanggalJurnal(sampaiMs), tanpaPenutup = true)
        fun kreditMinusDebet(info: Info) = mutasi[info.kode]?.let { it.kredit - it.debet } ?: 0.0
        val perubahan = modal.map { ArusKasItem(it.akun.nama, kreditMinusDebet(it)) }
        val laba = labaRugi.sumOf { kreditMinusDebet(it) }
        // Profit is added as one line of its own, and only when it is above zero.
        val penambahan = perubahan.filter { it.jumlah > 0 } + listOfNotNull(ArusKasItem("Laba Bersih", laba).takeIf { laba > 0 })
        // Reductions are turned positive. Example: laba of -300 gives "Rugi Bersih" 300.
        val pengurangan = perubahan.filter { it.jumlah < 0 }.map { it.copy(jumlah = -it.jumlah) } +
            listOfNotNull(ArusKasItem("Rugi Bersih", -laba).takeIf { laba < 0 })
        // Example: modalAwal 1000, additions 400 and reductions 150 give modalAkhir 1250.
        return PerubahanModal(
            modalAwal, penambahan, pengurangan,
            modalAwal + penambahan.sumOf { it.jumlah } - pengurangan.sumOf { it.jumlah },
        )
    }

    /**
     * Profit and loss of [tahun] per month: revenue accounts (as in [getLabaRugi]) and all other
     * profit-and-loss accounts as costs; [LabaRugiMultiBulan.activeMonths] are the months with
     * any line on them.
     */
    suspend fun getLabaRugiMultiBulan(tahun: Int): LabaRugiMultiBulan {
        // Only profit-and-loss accounts are kept. Rows of other accounts are dropped on the next
        // line, which is why info.getValue cannot fail later.
        val info = muatAkun().filter { it.labaRugi }.associateBy { it.kode }
        val baris = jurnalRepo.mutasiBulanan(tahun).filter { it.kodeAkun in info }
        // Sums per account (sorted by code) and per month of (kredit - debet) × tanda. Revenue
        // uses tanda 1. Costs use -1, so a cost with debet 200 in month 3 gives (0 - 200) × -1 =
        // 200.
        fun susun(rows: List<MutasiAkun>, tanda: Double) = rows.groupBy { it.kodeAkun }.toSortedMap().map { (kode, r) ->
            val perBulan = r.groupBy { it.bulan }.mapValues { (_, m) -> m.sumOf { (it.kredit - it.debet) * tanda } }
            LabaRugiBulananItem(info.getValue(kode).akun.nama, perBulan, perBulan.values.sum())
        }
        // The revenue test is the same as in getLabaRugi. HPP accounts are not treated apart here;
        // they count as costs.
        val (rowsPendapatan, rowsBiaya) = baris.partition { info.getValue(it.kodeAkun).pendapatan }
        val pendapatan = susun(rowsPendapatan, 1.0)
        val biaya = susun(rowsBiaya, -1.0)
        // Active months are the months that appear in any returned row, even when that row sums to
        // zero.
        val bulan = baris.map { it.bulan }.distinct().sorted()
        // Each month's profit is revenue minus costs for that month; a month with no line for an
        // account counts 0 for it.
        val labaPerBulan = bulan.associateWith { b ->
            pendapatan.sumOf { it.perBulan[b] ?: 0.0 } - biaya.sumOf { it.perBulan[b] ?: 0.0 }
        }
        return LabaRugiMultiBulan(bulan, pendapatan, biaya, labaPerBulan, labaPerBulan.values.sum())
    }
}
