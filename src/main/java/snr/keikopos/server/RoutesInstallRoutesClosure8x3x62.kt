/*
 * Serves a route that finds a tenant database by the email parameter, reads a list of transaction
 * numbers from the request body and answers with their detail rows as a map keyed by transaction
 * number, or 404 when the tenant is unknown.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.toModel

class RoutesInstallRoutesClosure8x3x62(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend operator fun invoke(post: RoutingContext): Unit = with(post) {
        val userEmail = call.parameters["email"]!!
        val db = registryService.getTenantDb(userEmail)
        if (db == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }
        try {
            val noTrxList = call.receive<List<String>>()
            val allDetails = mutableMapOf<String, List<JualDetailModel>>()
            // Query the details in chunks of 500 transaction numbers
            noTrxList.chunked(500).forEach { chunk ->
                val details = db.jualDao().selectDetailsByNoTrxList(chunk)
                // Each key is written once per chunk, so a number repeated across chunks keeps
                // only its later chunk's rows.
                details.groupBy({ it.noTrx }, { it.toModel() }).forEach { (noTrx, list) ->
                    allDetails[noTrx] = list
                }
            }
            // An empty request list sends an empty map.
            call.respond(allDetails)
        } catch (e: Exception) {
            // The status is set first because this response body is a plain message string.
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error fetching JualDetail batch: ${e.message}")
        }
    }
}
