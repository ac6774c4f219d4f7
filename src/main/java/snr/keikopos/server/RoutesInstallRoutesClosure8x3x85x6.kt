/*
 * Serves an incremental journal sync for one tenant: after the auth check, it loads journal heads
 * newer than the client's last version and within an age cutoff, then those heads' detail rows,
 * and returns both together.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.JurnalSyncResponse
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x85x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend operator fun invoke(context: RoutingContext) {
        val call = context.call
        // The !! throws if the route supplies no email, before the try block below.
        val email = call.parameters["email"]!!
        if (!requireValidAuth(call, email)) {
            call.respond(HttpStatusCode.Unauthorized)
            return
        }
        // A missing or non-numeric lastVersion falls back to 0, so every head passing the cutoff
        // is sent.
        val lastVersion = call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L
        val db = registryService.getTenantDb(email)

        if (db != null) {
            try {
                val maxAgeDays = call.request.queryParameters["maxAgeDays"]?.toLongOrNull() ?: 60L
                val cutoff = cutoffFor(maxAgeDays)

                val heads = db.jurnalHeadDao()
                    .selectAfterWithCutoff(lastVersion, cutoff)
                    .map { it.toModel() }

                val headIds = heads.map { it.id }
                // With no heads, the detail query is skipped and an empty detail list is sent.
                val details = if (headIds.isEmpty()) {
                    emptyList()
                } else {
                    db.jurnalDetailDao()
                        .selectDetailsByHeadIds(headIds)
                        .map { it.toModel() }
                }

                call.respond(JurnalSyncResponse(heads, details))
            } catch (e: Exception) {
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error syncing Jurnal: ${e.message}")
            }
        } else {
            // No tenant database for this email yields 404.
            call.respond(HttpStatusCode.NotFound)
        }
    }
}
