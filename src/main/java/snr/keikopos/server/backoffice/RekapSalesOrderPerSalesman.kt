/*
 * Builds a per-salesman sales order recap for one store over an order date range and responds with
 * it as a report table. The handler checks the query parameters, resolves the store database and
 * loads its orders. It then folds the orders into per-name buckets and turns them into formatted
 * rows sorted by total value. A footer row is computed again over all orders. Any status other
 * than OPEN counts as delivered.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Rekap Sales Order per salesman: per nama salesman -> jumlah SO, masih OPEN,
 * sudah terkirim, nilai, dan persen konversi. Salesman kosong -> [noSalesman].
 * Baris di-sort dari total nilai tertinggi.
 */
internal suspend fun RoutingContext.rekapSalesOrderPerSalesman(
    registry: RegistryService,
    noSalesman: String,
) {
    val email = call.request.queryParameters["email"]?.trim().orEmpty()
    val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
    val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
    // All three parameters are required, and a value that is blank after trimming gets a 400
    // before any database lookup.
    if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(gagal("email, dari, dan sampai wajib diisi")); return
    }
    val tenantDb = registry.getTenantDb(email) ?: run {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(gagal("Database toko tidak ditemukan")); return
    }
    data class Bucket(
        var count: Int = 0,
        var open: Int = 0,
        var delivered: Int = 0,
        var nilaiOpen: Double = 0.0,
        var nilaiDelivered: Double = 0.0,
    )
    // Only the first component of the loaded result is used.
    val (orders) = loadOrders(tenantDb, dari, sampai)
    val agg = LinkedHashMap<String, Bucket>()
    for (o in orders) {
        /**
         * Salesman names that are null or blank all share one bucket under noSalesman.
         */
        val nama = o.salesman?.takeIf { it.isNotBlank() } ?: noSalesman
        val b = agg.getOrPut(nama) { Bucket() }
        b.count++
        if (o.status == "OPEN") { b.open++; b.nilaiOpen += o.total } else { b.delivered++; b.nilaiDelivered += o.total }
    }
    val rows = agg.entries
        .map { (nama, b) -> Triple(nama, b, b.nilaiOpen + b.nilaiDelivered) }
        .sortedByDescending { it.third }
        .map { (nama, b, total) ->
            val konversi = if (b.count == 0) 0.0 else b.delivered * 100.0 / b.count
            listOf(nama, b.count.toString(), b.open.toString(), b.delivered.toString(),
                fmtRep(b.nilaiOpen), fmtRep(b.nilaiDelivered), fmtRep(total), "${konversi.toInt()}%")
        }
    val totJum = orders.size
    val totTerkirim = orders.count { it.status != "OPEN" }
    // Integer division truncates, so 2 delivered out of 3 shows as 66%.
    val konversiAll = if (totJum == 0) 0 else totTerkirim * 100 / totJum
    call.respond(BoRepData(
        success = true,
        "",
        title = "REKAP SALES ORDER PER SALESMAN",
        subtitle = "Periode order: $dari s/d $sampai",
        headers = listOf("Salesman", "Jumlah SO", "OPEN", "TERKIRIM", "Nilai OPEN", "Nilai TERKIRIM", "Total Nilai", "Konversi"),
        rows = rows,
        footers = listOf(
            "TOTAL",
            totJum.toString(), orders.count { it.status == "OPEN" }.toString(), totTerkirim.toString(),
            fmtRep(orders.filter { it.status == "OPEN" }.sumOf { it.total }),
            fmtRep(orders.filter { it.status != "OPEN" }.sumOf { it.total }),
            fmtRep(orders.sumOf { it.total }),
            "$konversiAll%"
        ),
    ))
}
