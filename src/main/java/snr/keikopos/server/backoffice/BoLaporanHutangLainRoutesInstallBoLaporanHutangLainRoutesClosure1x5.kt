/*
 * Builds a per-cashier cash recap for the back office over a date range. It validates the query,
 * resolves the tenant database from the email, and collects every in-range document kind (sales,
 * purchases, receivables, payables, cash in and out, returns, expenses, partner fees, overhead)
 * into tagged DokumenRekapRep rows. It then filters those rows per cashier, merges in daily
 * opening cash and deposits, and sums each component into one RekapRep. angka fixes the order of
 * the 17 numeric columns, and the table rows, the grand-total footer and the headers all depend on
 * that order. sisaAkhirRentang rebuilds the outstanding credit of each sale as it stood at the end
 * of the range.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.penjualan.NotaPembayaranShared

/**
 * Serves as a suspend route handler and needs only the registry service, which it uses to find the
 * tenant database for each request.
 */
class BoLaporanHutangLainRoutesInstallBoLaporanHutangLainRoutesClosure1x5(private val registryService: RegistryService) :
    suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        // A missing parameter becomes an empty string, so the blank check below catches both an
        // absent value and one that is only whitespace.
        val email = routingContext.call.request.queryParameters["email"]?.trim().orEmpty()
        val dari = routingContext.call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = routingContext.call.request.queryParameters["sampai"]?.trim().orEmpty()
        // All three parameters are required. The status is set before the failure body is sent,
        // and the return stops any database access.
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            routingContext.call.response.status(HttpStatusCode.BadRequest)
            routingContext.call.respond(gagal("email, dari, dan sampai wajib diisi"))
            return
        }

        // The email picks the tenant database. A null result means no store is registered for it,
        // and the handler answers with 404.
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            routingContext.call.response.status(HttpStatusCode.NotFound)
            routingContext.call.respond(gagal("Database toko tidak ditemukan"))
            return
        }

        // Only the first ten characters are kept, so a value that carries a time part is cut back
        // to its date before range comparisons.
        val awal = dari.take(10)
        // Batas akhir rentang: akhir hari tanggal "sampai".
        val akhir = sampai.take(10) + " 23:59:59"
        // Every document kind is added here with a jenis tag. The per-cashier pass later selects
        // rows by that tag, so a new kind needs both a row here and a matching filter below.
        val rows = mutableListOf<DokumenRekapRep>()
        // Piutang yang tercatat dalam rentang (tidak terhapus).
        val piutangRentangAll = tenantDb.piutangDao().selectPaged("", awal, akhir, false, 200_000L, 0L)
            .filter { it.isDeleted == 0 }
        // Pelunasan per faktur (jualId) di dalam rentang.
        val pelunasanDalamRentang = piutangRentangAll
            .filter { !it.jualId.isNullOrBlank() }
            .groupBy { it.jualId!! }
            .mapValues { (_, l) -> l.sumOf { it.bayar ?: 0.0 } }
        // Batas atas pelunasan sesudah rentang: akhir hari ini.
        val akhirRentangPelunasan = try {
            // Payments made after the range run up to the end of the current day on the server. If
            // building that bound fails, the range end is used instead, so the later query has no
            // room to return anything.
            LocalDate.now().toString() + " 23:59:59"
        } catch (e: Exception) {
            akhir
        }
        // Pelunasan per faktur sesudah akhir rentang sampai hari ini.
        val pelunasanSesudahRentang = try {
            // The strict `> akhir` check drops payments stamped exactly at the range end, because
            // the in-range query already counted them. A null tanggal becomes "", which never
            // passes. Any failure yields an empty map, and then the stored remainder is used
            // unchanged.
            tenantDb.piutangDao().selectPaged("", akhir, akhirRentangPelunasan, false, 200_000L, 0L)
                .filter { it.isDeleted == 0 && !it.jualId.isNullOrBlank() && (it.tanggal ?: "") > akhir }
                .groupBy { it.jualId!! }
                .mapValues { (_, l) -> l.sumOf { it.bayar ?: 0.0 } }
        } catch (e: Exception) {
            emptyMap()
        }
        // Sale heads are matched to receivable payments by noTrx against jualId. Cash is taken
        // from tunaiMasukLaci, and the credit column comes from sisaAkhirRentang.
        tenantDb.jualDao().selectHeadsByPeriod(awal, akhir).filter { it.isDeleted == 0 }.forEach { h ->
            // Tunai yang masuk laci.
            val tunai = NotaPembayaranShared.tunaiMasukLaci(h.bayar, h.nonTunai, h.pointPay, h.change)
            // Missing non-cash and point amounts count as zero, so the sums below never meet a
            // null.
            val nonTunai = h.nonTunai ?: 0.0
            val point = h.pointPay ?: 0.0
            // Sisa kredit di akhir rentang, memperhitungkan pelunasan dalam dan sesudah rentang.
            rows.add(DokumenRekapRep(
                "JUAL", h.noTrx, h.tanggal, h.userId,
                tunai, nonTunai, point,
                h.total, sisaAkhirRentang(h.sisaFaktur, h.totalBayar ?: h.total, h.bayar, pelunasanDalamRentang[h.noTrx] ?: 0.0, pelunasanSesudahRentang[h.noTrx] ?: 0.0)
            ))
        }
        // The total for a purchase is its gross total minus both the line discount and the final
        // discount, with null parts counted as zero. Purchases carry no point or credit.
        tenantDb.beliDao().selectHeadsByPeriod(awal, akhir).filter { it.isDeleted == 0 }.forEach {
            rows.add(DokumenRekapRep("BELI", it.noTrx, it.tanggal, it.userId, it.tunai ?: 0.0, it.nonTunai ?: 0.0, 0.0, (it.total ?: 0.0) - (it.discount ?: 0.0) - (it.discAkhir ?: 0.0), 0.0))
        }
        // This reuses the receivable list that was already filtered for deletion. The paid amount
        // serves as the document total.
        piutangRentangAll.forEach {
            rows.add(DokumenRekapRep("PIUTANG", it.noTrx, it.tanggal, it.userId, it.tunai ?: 0.0, it.nonTunai ?: 0.0, 0.0, it.bayar ?: 0.0, 0.0))
        }
        tenantDb.hutangDao().selectPaged("", awal, akhir, false, 200_000L, 0L).filter { it.isDeleted == 0 }.forEach {
            rows.add(DokumenRekapRep("HUTANG", it.noTrx, it.tanggal, it.userId, it.tunai ?: 0.0, it.nonTunai ?: 0.0, 0.0, it.bayar ?: 0.0, 0.0))
        }
        // The whole cash-in amount counts as cash and as the total. Cash-out on the next query is
        // handled the same way.
        tenantDb.kasMasukDao().selectPaged("", awal, akhir, 200_000, 0).forEach {
            rows.add(DokumenRekapRep("KAS_MASUK", it.noTrx, it.tanggal, it.userId, it.jumlah, 0.0, 0.0, it.jumlah, 0.0))
        }
        tenantDb.kasKeluarDao().selectPaged("", awal, akhir, 200_000, 0).forEach {
            rows.add(DokumenRekapRep("KAS_KELUAR", it.noTrx, it.tanggal, it.userId, it.jumlah, 0.0, 0.0, it.jumlah, 0.0))
        }
        tenantDb.returJualDao().selectHeadsByPeriod(awal, akhir).filter { it.isDeleted == 0 }.forEach {
            rows.add(DokumenRekapRep("RETUR_JUAL", it.noTrx, it.tanggal, it.userId, it.tunai ?: 0.0, it.nonTunai ?: 0.0, 0.0, it.nominal ?: 0.0, 0.0))
        }
        tenantDb.returBeliDao().selectHeadsByPeriod(awal, akhir).filter { it.isDeleted == 0 }.forEach {
            rows.add(DokumenRekapRep("RETUR_BELI", it.noTrx, it.tanggal, it.userId, it.tunai ?: 0.0, it.nonTunai ?: 0.0, 0.0, it.total ?: 0.0, 0.0))
        }
        // Expenses come from the query for active records, so no deletion filter is applied here.
        tenantDb.biayaOperasionalDao().selectPagedAktif("", awal, akhir, 200_000L, 0L).forEach {
            rows.add(DokumenRekapRep("BIAYA", it.noTrx, it.tanggal, it.userId, it.tunai ?: 0.0, it.nonTunai ?: 0.0, 0.0, it.jumlah ?: 0.0, 0.0))
        }
        // Fee Rekanan (Production payment) — keluar kas; dicatat per dokumen.
        tenantDb.productionPaymentDao().selectAllList().filter { it.isDeleted == 0 }
            .filter { val d = it.tanggal?.take(10).orEmpty(); d >= awal && d <= akhir.take(10) }
            .forEach {
                // Hanya metode "KAS" yang dihitung tunai; sisanya non tunai.
                val tunaiP = if (it.metodeBayar.equals("KAS", ignoreCase = true)) it.jumlah else 0.0
                // For example, jumlah 500 with method "KAS" gives 500 cash and 0 non-cash, while
                // any other method gives 0 cash and 500 non-cash. The coercion keeps the non-cash
                // part from going below zero.
                val nonTunaiP = (it.jumlah - tunaiP).coerceAtLeast(0.0)
                rows.add(DokumenRekapRep("FEE_REKANAN", it.noSpk, it.tanggal, it.userId, tunaiP, nonTunaiP, 0.0, it.jumlah, 0.0))
            }
        // Overhead Produksi — keluar kas per dokumen; metode KAS/TUNAI dihitung tunai.
        tenantDb.productionOverheadCostDao().selectAllList().filter { it.isDeleted == 0 && !it.tanggal.isNullOrBlank() && !it.userId.isNullOrBlank() }
            .filter { val d = it.tanggal?.take(10).orEmpty(); d >= awal && d <= akhir.take(10) }
            .forEach {
                // Overhead accepts both "KAS" and "TUNAI" as cash, ignoring case. Records without
                // a date or user were already dropped above, so every overhead row can be assigned
                // to a cashier.
                val tunaiO = if (it.metodeBayar.equals("KAS", true) || it.metodeBayar.equals("TUNAI", true)) it.biaya else 0.0
                rows.add(DokumenRekapRep("OVERHEAD", it.noSpk, it.tanggal, it.userId, tunaiO, (it.biaya - tunaiO).coerceAtLeast(0.0), 0.0, it.biaya, 0.0))
            }

        // ── Daftar kasir: gabungkan user_id dokumen transaksi + daily_user (modal/setoran).
        val dailyUsers = tenantDb.dailyUserDao().selectPeriode(awal, sampai.take(10))
        // Cashier names come from in-range rows plus daily opening and deposit records. After
        // trimming, duplicates are removed without regard to case, which keeps the first spelling
        // met. The list is then sorted case-sensitively.
        val kasir = rows.filter { dalamRentang(awal, sampai, it.tanggal) }
            .mapNotNull { it.userId?.trim()?.takeIf { u -> u.isNotEmpty() } }
            .plus(dailyUsers.mapNotNull { it.userId })
            .map { it.trim() }.filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() }.sortedBy { it }

        // Each cashier becomes one RekapRep. Rows are matched by trimmed, case-insensitive user id
        // and checked again against the date range.
        val data = kasir.map { user ->
            val r = rows.filter { userIdSama(it.userId, user) && dalamRentang(awal, sampai, it.tanggal) }
            val jual = r.filter { it.jenis == "JUAL" }
            val piutang = r.filter { it.jenis == "PIUTANG" }
            val hutang = r.filter { it.jenis == "HUTANG" }
            val beli = r.filter { it.jenis == "BELI" }
            val biaya = r.filter { it.jenis == "BIAYA" }
            val returJual = r.filter { it.jenis == "RETUR_JUAL" }
            val returBeli = r.filter { it.jenis == "RETUR_BELI" }
            val kasKeluar = r.filter { it.jenis == "KAS_KELUAR" }
            val kasMasuk = r.filter { it.jenis == "KAS_MASUK" }

            val jualTunai = jual.sumOf { it.tunai }
            val jualNonTunai = jual.sumOf { it.nonTunai }
            val jualKredit = jual.sumOf { it.sisa }
            val jualPoint = jual.sumOf { it.point }
            val piutangTunai = piutang.sumOf { it.tunai }
            val hutangTunai = hutang.sumOf { it.tunai }
            val beliTunai = beli.sumOf { it.tunai }
            val biayaTunai = biaya.sumOf { it.tunai }
            val returJualTunai = returJual.sumOf { it.tunai }
            val returBeliTunai = returBeli.sumOf { it.tunai }
            val kasKeluarNominal = kasKeluar.sumOf { it.tunai }
            val kasMasukNominal = kasMasuk.sumOf { it.tunai }

            // Fee Rekanan & Overhead: kurangi arus kas kasir (tunai & non tunai).
            val feeRekanan = r.filter { it.jenis == "FEE_REKANAN" }
            val overhead = r.filter { it.jenis == "OVERHEAD" }
            val feeRekananTunai = feeRekanan.sumOf { it.tunai }
            val feeRekananNonTunai = feeRekanan.sumOf { it.nonTunai }
            val overheadTunai = overhead.sumOf { it.tunai }
            val overheadNonTunai = overhead.sumOf { it.nonTunai }

            val piutangNonTunai = piutang.sumOf { it.nonTunai }
            val beliNonTunai = beli.sumOf { it.nonTunai }
            val hutangNonTunai = hutang.sumOf { it.nonTunai }
            val biayaNonTunai = biaya.sumOf { it.nonTunai }
            val returJualNonTunai = returJual.sumOf { it.nonTunai }
            val returBeliNonTunai = returBeli.sumOf { it.nonTunai }

            val dailyBaris = dailyUsers.filter { it.userId.equals(user, ignoreCase = true) }
            val modal = dailyBaris.sumOf { it.modal ?: 0.0 }
            val setoran = dailyBaris.sumOf { it.setoran ?: 0.0 }
            // Opening cash plus cash inflows, minus cash outflows. For example, modal 100,
            // jualTunai 500 and beliTunai 200, with everything else zero, gives 400.
            val totalTunai = modal + jualTunai + piutangTunai + returBeliTunai + kasMasukNominal - beliTunai - hutangTunai - biayaTunai - returJualTunai - kasKeluarNominal - (feeRekanan.sumOf { it.tunai }) - (overhead.sumOf { it.tunai })
            val totalNonTunai = jualNonTunai + piutangNonTunai - beliNonTunai - hutangNonTunai - biayaNonTunai + returJualNonTunai - returBeliNonTunai - (feeRekanan.sumOf { it.nonTunai }) - (overhead.sumOf { it.nonTunai })
            // A positive value means the cashier deposited more than the computed cash. For
            // example, setoran 450 against totalTunai 400 gives 50.
            val selisih = setoran - totalTunai

            RekapRep(
                user, modal, jual.sumOf { it.total }, jualTunai, jualNonTunai, jualKredit,
                jualPoint, piutangTunai, hutangTunai, beliTunai, biayaTunai,
                returJualTunai, returBeliTunai, kasKeluarNominal, kasMasukNominal,
                totalTunai, setoran, selisih
            )
        }

        // There are 18 headers: the cashier name followed by the 17 values in the order that angka
        // returns them.
        val headers = listOf(
            "Kasir", "Modal", "Penjualan", "Tunai", "Non Tunai", "Kredit", "Point",
            "Terima Piutang", "Bayar Hutang", "Pembelian", "Biaya",
            "Retur Jual", "Retur Beli", "Kas Keluar", "Kas Masuk",
            "Total Kas", "Setoran", "Selisih"
        )
        // Each table row is the user id followed by the formatted angka values, so it lines up
        // with the headers.
        val rows2 = data.map { h -> listOf(h.userId) + angka(h).map { fmtRep(it) } }
        // The size 17 must equal the length of angka's list. If angka grows without this changing,
        // writing to grand[i] fails at runtime.
        val grand = DoubleArray(17)
        data.forEach { h -> angka(h).forEachIndexed { i, v -> grand[i] += v } }
        // The footer label sits under the Kasir column, and the grand totals are summed over
        // cashiers column by column.
        val footers = listOf("GRAND TOTAL") + grand.map { fmtRep(it) }

        // The response reports success with an empty message. Its 18 column widths match the 18
        // headers.
        routingContext.call.respond(BoRepData(
            true, "", title = "REKAP KASIR PER USER",
            subtitle = "Periode: $dari s/d $sampai — Komponen rekap kasir per kasir: modal, penjualan " +
                "(tunai/non tunai/kredit/point), terima piutang, bayar hutang, pembelian, biaya, retur, " +
                "kas masuk/keluar, total kas, setoran, selisih. Tunai = uang yang benar-benar diterima " +
                "(bayar − non tunai − point); point BUKAN kas.",
            headers = headers,
            // Lebar kolom dalam persen (total 100%).
            columnWidths = listOf("7%", "6%", "6%", "5%", "5%", "5%", "5%", "6%", "6%", "6%", "5%", "5%", "5%", "5%", "5%", "7%", "6%", "5%"),
            rows = rows2, footers = footers
        ))
    }

    /**
     * This is the single source of column order for both the rows and the grand total. Reordering
     * it also requires reordering the headers.
     */
    private fun angka(h: RekapRep): List<Double> = listOf(
        h.modal, h.penjualan, h.jualTunai, h.jualNonTunai, h.jualKredit, h.jualPoint,
        h.piutangTunai, h.hutangTunai, h.beliTunai, h.biayaTunai, h.returJualTunai,
        h.returBeliTunai, h.kasKeluar, h.kasMasuk, h.totalTunai, h.setoran, h.selisih
    )

    // Ambil nama bank dari teks tersimpan "KODE - NAMA".
    private fun namaBank(bank: String?): String {
        // A null or blank input returns "".
        val b = bank?.trim().orEmpty()
        if (b.isEmpty()) return ""
        // "X - Y" yields "Y". Text without the separator, or with nothing after it, falls back to
        // the whole trimmed text.
        val nama = b.substringAfter(" - ", "").trim()
        return nama.ifBlank { b }
    }

    // Label cara bayar dokumen dari komponen Tunai / Non Tunai (-bank) / Point / BG.
    private fun labelCaraBayar(tunai: Double, nonTunai: Double, point: Double = 0.0, noBG: String? = null, bank: String? = null): String = when {
        // A BG number takes precedence over every amount.
        !noBG.isNullOrBlank() -> "BG $noBG"
        else -> {
            // Only positive components are listed, joined with " + ". When every amount is zero
            // and there is no BG, the result is an empty string.
            val bagian = mutableListOf<String>()
            if (tunai > 0.0) bagian += "Tunai"
            if (nonTunai > 0.0) bagian += if (bank.isNullOrBlank()) "Non Tunai" else "Non Tunai ($bank)"
            if (point > 0.0) bagian += "Point"
            bagian.joinToString(" + ")
        }
    }

    /**
     * Sisa faktur di akhir rentang. Tanpa pelunasan sesudah rentang, sisa tersimpan dipakai apa adanya;
     * bila ada, sisa tersimpan ditambah pelunasan sesudah rentang, dibatasi oleh bagian yang belum
     * tertutup (total bayar − bayar − pelunasan dalam rentang).
     */
    private fun sisaAkhirRentang(sisaHariIni: Double?, totalBayar: Double?, bayar: Double?, pelunasanDalamRentang: Double, pelunasanSesudahRentang: Double): Double {
        // The tolerance keeps floating-point residue from counting as a real later payment.
        val eps = 0.005
        val hariIni = (sisaHariIni ?: 0.0).coerceAtLeast(0.0)
        // When there was no later payment, the stored remainder already describes the end of the
        // range.
        if (pelunasanSesudahRentang <= eps) return hariIni
        val belumTertutup = ((totalBayar ?: 0.0) - (bayar ?: 0.0) - pelunasanDalamRentang).coerceAtLeast(0.0)
        // For example, sisa 100, totalBayar 1000, bayar 600, in-range payments 100 and later
        // payments 250 give min(350, 300), which is 300.
        return minOf(hariIni + pelunasanSesudahRentang, belumTertutup)
    }

    // Filter tanggal (prefix yyyy-MM-dd) ke rentang dari-sampai — dipakai rekap per-kasir.
    private fun dalamRentang(dari: String, sampai: String, tanggal: String?): Boolean {
        // A row with no date is never in range. The comparison is lexical on yyyy-MM-dd strings,
        // and the end bound is cut to its date so that the end day is included.
        val d = tanggal?.take(10) ?: return false
        return d >= dari && d <= sampai.take(10)
    }

    // Bandingkan kasir tanpa spasi tepi dan tanpa peduli huruf besar/kecil.
    private fun userIdSama(docUserId: String?, target: String): Boolean =
        docUserId?.trim().equals(target.trim(), ignoreCase = true)
}
