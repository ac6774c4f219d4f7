/*
 * Receives a tenant's POST of sipnap records, checks auth, finds the tenant database and upserts
 * the whole batch in one call. The body is read only after auth and the database lookup succeed,
 * so rejected requests get 401 or 404 without parsing it.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.SipnapRecordModel
import snr.keikopos.models.toEntity

/** Handles a tenant POST: upserts sipnap records into the tenant database. */
internal class RoutesInstallRoutesClosure8x3x39x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        // The !! throws if the route has no email parameter.
        val email = context.call.parameters["email"]!!

        if (!requireValidAuth(context.call, email)) {
            context.call.respond(HttpStatusCode.Unauthorized)
            return
        }

        val db = registryService.getTenantDb(email) ?: run {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        val records = context.call.receive<List<SipnapRecordModel>>()
        db.sipnapDao().upsertAll(
            records
                .map { it.toEntity() }
                .map {
                    // Each record calls System.currentTimeMillis() itself, so rowVersion can
                    // differ within one batch; synced is the same for every record because it
                    // depends only on email.
                    it.copy(
                        rowVersion = System.currentTimeMillis(),
                        synced = RegistryService.isSyncedMasukHost(email)
                    )
                }
        )
        context.call.respond(HttpStatusCode.OK)
    }
}
