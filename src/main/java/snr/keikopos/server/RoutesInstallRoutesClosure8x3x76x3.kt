/*
 * Looks up the tenant database for the email path parameter, reads a JSON list of transaction
 * numbers, fetches their sales-return detail rows in chunks and responds with a map from each
 * number to its converted models. An unknown tenant gets 404, and any exception inside the try
 * gets 500 with its message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x76x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // This throws before the try, so the 500 handler never covers it.
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            try {
                val noTrxList = call.receive<List<String>>()
                // Numbers with no rows are absent from the result; a number repeated across two
                // chunks keeps only the later chunk's list.
                val allDetails = mutableMapOf<String, List<ReturJualModel>>()

                // Query the details in chunks of 500 transaction numbers
                noTrxList.chunked(500).forEach { chunk ->
                    db.returJualDao().selectDetailsByNoTrxList(chunk)
                        .groupBy({ it.noTrx }, { it.toModel() })
                        .forEach { (noTrx, models) ->
                            allDetails[noTrx] = models
                        }
                }

                call.respond(allDetails)
            } catch (e: Exception) {
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error fetching ReturJualDetail batch: ${e.message}")
            }
        }
    }
}
