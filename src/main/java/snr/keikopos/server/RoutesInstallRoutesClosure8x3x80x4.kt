/*
 * Looks up the tenant database for the email path parameter, reads a list of transaction numbers
 * from the request body, and responds with the transfer-stock detail rows of every number in one
 * list.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.TransferStockDetailModel
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x80x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val parameters = call.parameters
        // The !! throws when the email parameter is absent; this happens outside the try, so it
        // never becomes the 500 reply below.
        val email = parameters["email"]!!

        val db = registryService.getTenantDb(email)
        if (db == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }

        try {
            val noTrxList = call.receive<List<String>>()
            // Trimming comes before the blank filter and distinct, so [" A1", "A1", ""] queries A1
            // once; at most 100 numbers are queried.
            val cleanList = noTrxList
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .take(100)

            val all = arrayListOf<TransferStockDetailModel>()
            cleanList.forEach { noTrx ->
                val details = db.transferStockDao().selectDetailsByNoTrx(noTrx)
                all.addAll(details.map { it.toModel() })
            }

            call.respond<List<TransferStockDetailModel>>(all)

        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure while reading the body or querying gives a 500 with the exception
            // message as text.
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error reading TransferStock details: ${e.message}")
        }
    }
}
