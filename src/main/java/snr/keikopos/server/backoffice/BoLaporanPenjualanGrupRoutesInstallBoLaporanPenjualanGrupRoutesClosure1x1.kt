/*
 * Handles one report request: it reads the query parameters, answers 400 when email, dari or
 * sampai is missing and 404 when the registry has no tenant database for the email. Otherwise it
 * filters the tenant's detail rows, groups them by kodeBarang and responds with a BoRepData table
 * and footer.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanPenjualanGrupRoutesInstallBoLaporanPenjualanGrupRoutesClosure1x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routing: RoutingContext) {
        // Missing parameters become empty strings and values are trimmed, so a value of only
        // spaces fails the blank check below. Optional filters are passed on as empty strings.
        val email = routing.call.request.queryParameters["email"]?.trim() ?: ""
        val dari = routing.call.request.queryParameters["dari"]?.trim() ?: ""
        val sampai = routing.call.request.queryParameters["sampai"]?.trim() ?: ""
        val customer = routing.call.request.queryParameters["customer"]?.trim() ?: ""
        val userId = routing.call.request.queryParameters["user"]?.trim() ?: ""
        val barang = routing.call.request.queryParameters["barang"]?.trim() ?: ""
        val jenis = routing.call.request.queryParameters["jenis"]?.trim() ?: ""
        val lokasi = routing.call.request.queryParameters["lokasi"]?.trim() ?: ""

        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            routing.call.response.status(HttpStatusCode.BadRequest)
            routing.call.respond(gagal("email, dari, dan sampai wajib diisi"))
            return
        }

        // A null here means the registry has nothing for this email, and the request ends with
        // 404.
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            routing.call.response.status(HttpStatusCode.NotFound)
            routing.call.respond(gagal("Database toko tidak ditemukan"))
            return
        }

        // Only the second element of the returned pair is used.
        val (_, fDet) = dataTerfilter(tenantDb, dari, sampai, customer, userId, barang, jenis, lokasi)

        // Per kode barang: (nama barang, total penjualan, (qty, laba))
        val rekap = fDet.groupBy { it.kodeBarang ?: "" }.map { (k, list) ->
            val namaBarang = list.firstOrNull()?.namaBarang ?: k
            // Nulls count as 0. For example, subTotal 10 and 5 with subHpp 6 and 3 and qty 1 and 2
            // give (15, (3, 6)). A null kodeBarang is grouped under the empty key.
            Triple(namaBarang, list.sumOf { it.subTotal ?: 0.0 }, Pair(list.sumOf { it.qty ?: 0.0 }, list.sumOf { (it.subTotal ?: 0.0) - (it.subHpp ?: 0.0) }))
        }.sortedByDescending { it.second }

        // The footer sums the unformatted group values, so it matches the rows before rounding by
        // fmtRep.
        routing.call.respond(BoRepData(
            true, "", "REKAP PER BARANG", "Periode: $dari s/d $sampai",
            listOf("Barang", "Qty", "Total", "Laba"),
            rows = rekap.map { (nama, nilai, qd) -> listOf(nama, fmtRep(qd.first), fmtRep(nilai), fmtRep(qd.second)) },
            footers = listOf("TOTAL", fmtRep(rekap.sumOf { it.third.first }), fmtRep(rekap.sumOf { it.second }), fmtRep(rekap.sumOf { it.third.second }))
        ))
    }
}
