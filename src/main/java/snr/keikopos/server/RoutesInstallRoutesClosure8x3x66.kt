/*
 * Looks up a tenant database from the email path parameter, reads a list of transaction numbers
 * from the request body, and answers with their detail rows grouped by transaction number. An
 * unknown tenant gets 404, and any exception while reading or querying gets 500 with the exception
 * message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.toModel

class RoutesInstallRoutesClosure8x3x66(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // Throws if the parameter is absent, and this sits outside the try, so it never
            // becomes the 500 reply.
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db != null) {
                try {
                    val noTrxList = call.receive<List<String>>()
                    val allDetails = mutableMapOf<String, List<BeliDetailModel>>()
                    // Query the details in batches of 500 transaction numbers
                    for (chunk in noTrxList.chunked(500)) {
                        // Each query gets at most 500 numbers, so 1200 numbers make three queries
                        // of 500, 500 and 200.
                        val details = db.beliDao().selectDetailsByNoTrxList(chunk)
                        // A number repeated across chunks is replaced by the later chunk's rows,
                        // and numbers without rows are left out of the map.
                        details.groupBy { it.noTrx }.forEach { (noTrx, list) ->
                            allDetails[noTrx] = list.map { it.toModel() }
                        }
                    }
                    call.respond(allDetails)
                } catch (e: Exception) {
                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond("Error fetching BeliDetail batch: ${e.message}")
                }
            } else {
                call.respond(HttpStatusCode.NotFound)
            }
        }
    }
}
