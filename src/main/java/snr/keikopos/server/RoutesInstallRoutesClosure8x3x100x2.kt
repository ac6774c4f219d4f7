/*
 * Answers a tenant's sync request for production payments changed after the caller's lastVersion,
 * returned as models. It checks auth for the email path parameter, then resolves that tenant's
 * database, and stops with 401 or 404 when either step fails.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

/**
 * Route handler that returns the tenant's production payments changed after `lastVersion`.
 */
internal class RoutesInstallRoutesClosure8x3x100x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext): Unit = with(context) {
        val email = call.parameters["email"]!!

        if (!requireValidAuth(call, email)) {
            call.respond(HttpStatusCode.Unauthorized)
            return
        }

        // A missing or non-numeric lastVersion falls back to 0, so "?lastVersion=abc" queries
        // selectAfter(0).
        val lastVersion = call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L
        val db = registryService.getTenantDb(email)

        if (db == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }

        try {
            val payments = db.productionPaymentDao().selectAfter(lastVersion)
            call.respond(payments.map { it.toModel() })
        } catch (e: Exception) {
            // The 500 status is set before responding, so the error text goes out with it.
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error syncing ProductionPayment: ${e.message}")
        }
    }
}
