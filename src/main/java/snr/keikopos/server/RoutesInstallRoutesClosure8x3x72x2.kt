/*
 * Accepts one EDC model for a tenant and passes it through the database's screening call. It then
 * upserts the accepted entities with a fresh row version and a sync flag derived from the email,
 * and answers with the accepted count and the rejected items.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.EDCModel
import snr.keikopos.models.toEntity

/** POST handler: stores one EDC entry for the tenant identified by the "email" parameter. */
internal class RoutesInstallRoutesClosure8x3x72x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            val model = call.receive<EDCModel>()
            logger.info("[EDC POST] email=$email, id=${model.id}, noAccount=${model.noAccount}")

            // The lambdas supply noAccount as the matching field, an id getter, a copier that
            // takes its id from a second entity, and a rowVersion getter.
            val hasil = db.siapkanEntitiesAmanDenganLaporan(
                "EDC",
                listOf(model.toEntity()),
                { listOf("noAccount" to it.noAccount) },
                { it.id },
                { e, t -> e.copy(id = t.id) },
                { it.rowVersion }
            )

            // The time is read once, so every accepted row gets the same rowVersion.
            val now = System.currentTimeMillis()
            hasil.diterima.forEach {
                db.edcDao().upsert(it.copy(rowVersion = now, isSynced = RegistryService.isSyncedMasukHost(email)))
            }
            call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
        }
    }
}
