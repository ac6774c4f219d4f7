/*
 * Serves one tenant, chosen by the email parameter: it finds that tenant's database, reads item
 * codes from the JSON body, runs the adjustment for each code and replies with the list of
 * results, or with 404, 400 or 500.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.adjustDetailsToGlobal

// POST handler: runs adjustDetailsToGlobal for each kodeBarang in the request body against the tenant's database
internal class RoutesInstallRoutesClosure8x3x51x4(private val registryService: RegistryService) :
    suspend (RoutingContext) -> Unit {

    override suspend operator fun invoke(post: RoutingContext) {
        // A missing email throws here, outside the try, so it never gets the JSON 500 reply.
        val email = post.call.parameters["email"]!!

        val db = registryService.getTenantDb(email)
            ?: return post.call.respond(HttpStatusCode.NotFound)

        try {
            val body = post.call.receive<Map<String, List<String>>>()
            // A body without the key is treated like an empty list and gets the 400 below.
            val kodeList = body["kodeBarang"] ?: emptyList()

            if (kodeList.isEmpty()) {
                return post.call.apply { response.status(HttpStatusCode.BadRequest) }
                    .respond(mapOf("error" to "kodeBarang list is required"))
            }

            // Codes run one after another in request order; an exception from any of them skips
            // the rest and sends the 500 reply instead of partial results.
            val results = kodeList.map { kode ->
                adjustDetailsToGlobal(kodeBarang =kode, db = db)
            }

            post.call.respond(results)

        } catch (e: Exception) {
            e.printStackTrace()
            // A null exception message is sent as the text "null".
            post.call.apply { response.status(HttpStatusCode.InternalServerError) }
                .respond(mapOf("error" to e.message.toString()))
        }
    }
}
