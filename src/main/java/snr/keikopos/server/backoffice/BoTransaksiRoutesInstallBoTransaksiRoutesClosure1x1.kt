/*
 * Serves one filtered page of a tenant's sales notes as a route handler. It reads the query
 * parameters and finds the tenant database by email. It then fetches one page of header rows plus
 * a count of every match, sums the item quantities from the detail lines of just those rows, and
 * maps each header into a response row. The page and the count use the same q, from and to
 * filters, so the total agrees with the pages.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Daftar transaksi (nota) tenant untuk layar Transaksi di Back Office. Read-only, dipangkas (paged)
 * di SQL [snr.keikopos.db.dao.JualDao.selectHeadPaged]; hanya halaman berjalan + total yang dikirim.
 * Filter: rentang tanggal (dari/sampai) + pencarian q. Status pembayaran direduksi via [statusBayarDari].
 */
internal class BoTransaksiRoutesInstallBoTransaksiRoutesClosure1x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
        val q = call.request.queryParameters["q"]?.trim().orEmpty()
        // A missing or non-numeric page gives 1, and any value below 1 is raised to 1.
        val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        // pageSize is clamped to 1..200 and defaults to 50, so "500" becomes 200 and "0" becomes
        // 1.
        val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        // Error replies still echo page and pageSize, with a total of 0 and an empty list.
        if (email.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(BoTrxListResponse(false, "email wajib diisi", 0, page, pageSize, emptyList()))
            return
        }
        val db = tenant(registryService, email)
        if (db == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoTrxListResponse(false, "Database toko tidak ditemukan", 0, page, pageSize, emptyList()))
            return
        }
        // Rentang tanggal dinormalkan ke awal hari (dari) dan akhir hari (sampai).
        val from = mulaiHari(dari)
        val to = akhirHari(sampai)
        // The offset is computed in Long as (page-1)*pageSize; for example, page 3 with pageSize
        // 50 skips 100 rows.
        val rows = db.jualDao().selectHeadPaged(q, from, to, pageSize.toLong(), (page - 1) * pageSize.toLong())
        // This counts all matching headers, not only this page, so the client can work out the
        // page count.
        val total = db.jualDao().countHeadFiltered(q, from, to).toInt()
        // qty (total barang) per nota, dijumlahkan dari detail nota pada halaman ini.
        val qtyMap = if (rows.isEmpty()) emptyMap()
            else db.jualDao().selectDetailsByNoTrxList(rows.map { it.noTrx })
                .groupBy { it.noTrx }.mapValues { (_, v) -> v.sumOf { n(it.qty) } }
        // A nota with no detail lines gets qty 0.0, and a null or blank customer name shows as
        // "Umum".
        val items = rows.map { r ->
            BoTrxRow(
                noTrx = r.noTrx,
                tanggal = r.tanggal.orEmpty(),
                pihak = r.namaCustomer?.trim()?.takeIf { it.isNotBlank() } ?: "Umum",
                total = r.total,
                qty = qtyMap[r.noTrx] ?: 0.0,
                statusBayar = statusBayarDari(n(r.sisa), r.lunas),
                isDeleted = r.isDeleted,
            )
        }
        // The success reply keeps the default status because none is set here.
        call.respond(BoTrxListResponse(true, "", total, page, pageSize, items))
    }
}
