/*
 * Same flow for OcrResolverModel lists: resolve the tenant database from the email parameter,
 * answer 404 if there is none, otherwise upsert the converted entities and answer 200.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toEntity
import snr.keikopos.models.OcrResolverModel

class RoutesInstallRoutesClosure8x3x25x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend operator fun invoke(call: RoutingContext) {
        val email = call.call.parameters["email"]!!
        val db = registryService.getTenantDb(email) ?: run {
            call.call.respond(HttpStatusCode.NotFound)
            return
        }
        val models = call.call.receive<List<OcrResolverModel>>()
        // The syncedMasukHost value depends only on the email. currentTimeMillis is read once per
        // row, so rowVersion can differ slightly within one batch.
        db.ocrResolverDao().upsert(
            models.map { m ->
                m.toEntity().copy(
                    syncedMasukHost = RegistryService.isSyncedMasukHost(email),
                    rowVersion = System.currentTimeMillis(),
                )
            }
        )
        call.call.respond(HttpStatusCode.OK)
    }
}
