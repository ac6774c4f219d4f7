/*
 * Serves journal detail rows for one tenant: the tenant database is found by the email path
 * parameter, and the rows between the from and to query times are returned as models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel
import snr.keikopos.util.DateTimeUtils

class RoutesInstallRoutesClosure8x3x85x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // The !! throws outside the try below, so a missing email is not answered with this
            // handler's 500.
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db != null) {
                try {
                    val fromParam = call.request.queryParameters["from"]
                    val toParam = call.request.queryParameters["to"]
                    // Absent or non-numeric values fall back to 0 and the current time, so a
                    // request with no query covers the epoch through today.
                    val fromMillis = fromParam?.toLongOrNull() ?: 0L
                    val toMillis = toParam?.toLongOrNull() ?: System.currentTimeMillis()

                    // Convert millis to string for DB query
                    val fromStr = DateTimeUtils.millisKeAwalHariString(fromMillis)
                    val toStr = DateTimeUtils.millisKeAkhirHariString(toMillis)

                    val jurnalDetails = db.jurnalDetailDao().selectPeriode(fromStr, toStr)
                    call.respond(jurnalDetails.map { it.toModel() })
                } catch (e: Exception) {
                    e.printStackTrace()
                    call.respond(HttpStatusCode.InternalServerError, "Error fetching JurnalDetails: ${e.message}")
                }
            } else {
                // An unknown email is answered with a bare 404 status.
                call.respond(HttpStatusCode.NotFound)
            }
        }
    }
}
