/*
 * Answers a posted list of transaction numbers with their ReturBeli detail rows, queried from the
 * tenant database chosen by the email parameter and grouped per number.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.toModel

/**
 * Receives a list of transaction numbers and responds with their ReturBeli details,
 * grouped by transaction number. Lookups are done in chunks of 500.
 */
internal class RoutesInstallRoutesClosure8x3x77x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext): Unit = with(context) {
        val email = call.parameters["email"]!!
        // An unknown tenant ends the call with 404 before the body is read.
        val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
        try {
            val noTrxList: List<String> = call.receive()
            val allDetails = mutableMapOf<String, List<ReturBeliModel>>()

            // A list of 1,200 numbers gives queries of 500, 500 and 200 numbers, and numbers with
            // no rows are left out of the result.
            noTrxList.chunked(500).forEach { chunk ->
                val details = db.returBeliDao().selectDetailsByNoTrxList(chunk)
                val grouped = details.groupBy { it.noTrx }.mapValues { it.value.map { x -> x.toModel() } }
                grouped.forEach { (noTrx, list) -> allDetails[noTrx] = list }
            }

            call.respond(allDetails)
        } catch (e: Exception) {
            // Any failure, including an unreadable body, answers with status 500 and the exception
            // message.
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error fetching ReturBeliDetail batch: ${e.message}")
        }
    }
}
