/*
 * Scans every item in the tenant database chosen by the email parameter for stock issues, repairs
 * only the items that have issues, and responds with one combined result list. Items with no
 * issues get a NO_ACTION entry instead of a repair.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.StockRepairResult
import snr.keikopos.db.dao.repairStockForBarang
import snr.keikopos.db.dao.scanStockIssues

internal class RoutesInstallRoutesClosure8x3x51x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // If the route has no email parameter, this throws before the try block, so it does not
        // produce the JSON error response below.
        val email = call.parameters["email"]!!
        val database = registryService.getTenantDb(email)
        // An unknown tenant gets a bare 404 with no body.
        if (database == null) {
            call.respond(HttpStatusCode.NotFound); return
        }
        try {
            // daftar semua barang
            val allBarang = database.barangDao().selectAllList()
            // Each item is scanned once, and both branches below reuse these results.
            val scanResults = allBarang.map { scanStockIssues(it.kode, database) }

            // barang yang membutuhkan perbaikan (ada issue)
            val kodesWithIssues = scanResults.filter { it.issues.isNotEmpty() }.map { it.kodeBarang }
            val repairResults = kodesWithIssues.map { kode -> repairStockForBarang(kode, database) }

            // barang yang tidak memiliki issue ditandai dengan status NO_ACTION
            val noIssueList = scanResults.filter { it.issues.isEmpty() }.map { res ->
                StockRepairResult(
                    res.kodeBarang,
                    "NO_ACTION",
                    "Tidak ada masalah stok",
                    null,
                    null
                )
            }

            // Repair results come first, then untouched items. For example, three items with one
            // issue give one repair entry followed by two NO_ACTION entries.
            call.respond(repairResults + noIssueList)
        } catch (e: Exception) {
            e.printStackTrace()
            // The status is set before responding, so the error map goes out with a 500 status.
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(mapOf("error" to e.message.toString()))
        }
    }
}
