/*
 * Reads a tenant email from the path and a JSON list of kodeBarang codes, repairs each code's
 * stock in that tenant's database, and replies with the results in request order.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.repairStockForBarang

// Route handler: repairs the stock of each requested kodeBarang in the tenant database
internal class RoutesInstallRoutesClosure8x3x51x2(private val registryService: RegistryService) :
    suspend (RoutingContext) -> Unit {

    override suspend fun invoke(post: RoutingContext) {
        // A missing email throws here, outside the try, so it never gets the JSON 500 reply below.
        val email = post.call.parameters["email"]!!
        // An unknown tenant gets a 404 with no body.
        val db = registryService.getTenantDb(email) ?: return post.call.respond(HttpStatusCode.NotFound)
        try {
            val body = post.call.receive<Map<String, List<String>>>()
            val kodeList = body["kodeBarang"] ?: emptyList()

            // A missing key and an empty list both end in a 400.
            if (kodeList.isEmpty()) {
                post.call.response.status(HttpStatusCode.BadRequest)
                return post.call.respond(mapOf("error" to "kodeBarang list is required"))
            }

            val results = kodeList.map { kode -> repairStockForBarang(kode, db) }
            post.call.respond(results)
        } catch (e: Exception) {
            e.printStackTrace()
            // Bad bodies and repair failures become a 500 carrying the exception message.
            post.call.response.status(HttpStatusCode.InternalServerError)
            post.call.respond(mapOf("error" to e.message.toString()))
        }
    }
}
