/*
 * Looks up a tenant database by the email parameter, reads a JSON body of kodeBarang codes,
 * recalculates stock for each in turn and responds with the list of results.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.recalculateStockForBarang

// Recalculates the stock of every requested kodeBarang in the tenant database found by the "email" parameter.
internal class RoutesInstallRoutesClosure8x3x51x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call  = context.call
        // The !! throws outside the try block when the parameter is absent, so that failure never
        // gets the JSON error reply.
        val email = call.parameters["email"]!!
        val db    = registryService.getTenantDb(email) ?: run {
            call.respond(HttpStatusCode.NotFound); return
        }

        try {
            val body     = call.receive<Map<String, List<String>>>()
            // A missing key and an empty list both reach the 400 check below.
            val kodeList = body["kodeBarang"] ?: emptyList()

            if (kodeList.isEmpty()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(mapOf("error" to "kodeBarang list is required"))
                return
            }

            // Codes run one after another, and the first exception skips the remaining ones.
            val results = kodeList.map { kode ->
                recalculateStockForBarang(kode, db)
            }
            call.respond(results)
        } catch (e: Exception) {
            e.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            // When e.message is null, toString() sends the text "null".
            call.respond(mapOf("error" to e.message.toString()))
        }
    }
}
