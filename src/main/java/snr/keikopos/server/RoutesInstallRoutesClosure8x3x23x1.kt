/*
 * Writes a posted list of giro bills into the tenant database found by the email path parameter,
 * sending 404 for an unknown tenant, otherwise upserting each converted item with a new row
 * version and sync flag before sending 200.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toEntity
import snr.keikopos.models.BilyetGiroModel

internal class RoutesInstallRoutesClosure8x3x23x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    // Stores the posted giro bills in the tenant database of the given e-mail.
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // The double-bang throws if the route delivers no email parameter.
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound); return
            }
            val models = call.receive<List<BilyetGiroModel>>()
            val dao = db.bilyetGiroDao()
            dao.upsert(models.map { model ->
                val entity = model.toEntity()
                // The flag depends only on the email, so every item in the batch gets the same
                // value.
                val syncedMasukHost = RegistryService.isSyncedMasukHost(email)
                entity.copy(
                    rowVersion = System.currentTimeMillis(),
                    isSynced = syncedMasukHost
                )
            })
            call.respond(HttpStatusCode.OK)
        }
    }
}
