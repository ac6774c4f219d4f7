/*
 * Looks up a tenant database from the "email" path parameter and responds with the scanStockIssues
 * result for each barang code. An unknown tenant gets 404, and any exception during the scan gets
 * 500 with the message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.scanStockIssues

class RoutesInstallRoutesClosure8x3x51x5(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend operator fun invoke(post: RoutingContext) {
        // A missing parameter throws here, outside the try, so the 500 handler below does not
        // catch it.
        val email = post.call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
        if (db == null) {
            post.call.respond(HttpStatusCode.NotFound)
            return
        }
        try {
            // Scan every barang for stock issues and return one result per item
            val allBarang = db.barangDao().selectAllList()
            // Results keep the order from selectAllList; no items gives an empty list.
            val results = allBarang.map { b -> scanStockIssues(b.kode, db) }
            post.call.respond(results)
        } catch (e: Exception) {
            e.printStackTrace()
            // Set explicitly because responding with the map alone would use 200.
            post.call.response.status(HttpStatusCode.InternalServerError)
            post.call.respond(mapOf("error" to e.message.toString()))
        }
    }
}
