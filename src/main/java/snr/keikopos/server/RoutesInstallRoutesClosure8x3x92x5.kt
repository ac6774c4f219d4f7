/*
 * Serves a sync request for cash-out records as a suspend route handler over RoutingContext. It
 * checks auth for the email path parameter, looks up that tenant's database, then responds with
 * the records returned for the client's lastVersion and an age cutoff, converted to models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

class RoutesInstallRoutesClosure8x3x92x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // The !! throws if the route supplies no email parameter.
            val email = call.parameters["email"]!!
            if (!requireValidAuth(call, email)) {
                call.respond(HttpStatusCode.Unauthorized)
                return
            }
            // A missing or non-numeric lastVersion falls back to 0, so "abc" is queried as 0.
            val lastVersion = call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L
            // An unknown tenant gets 404 before any query runs.
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            try {
                // maxAgeDays defaults to 60 when absent or unparsable.
                val maxAgeDays = call.request.queryParameters["maxAgeDays"]?.toLongOrNull() ?: 60L
                val cutoff = cutoffFor(maxAgeDays)

                // KasKeluarDao.selectAfterWithCutoff mengembalikan list KasKeluarEntity
                val entityResult = db.kasKeluarDao().selectAfterWithCutoff(lastVersion, cutoff)

                // konversi ke model
                val result = entityResult.map { it.toModel() }

                // kirim list model ke client (bukan Entity)
                call.respond(result)
            } catch (e: Exception) {
                e.printStackTrace()
                // The 500 status is set first, then the error text is sent as the body.
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error syncing KasKeluar: ${e.message}")
            }
        }
    }
}
