/*
 * Authorizes the caller for the e-mail path parameter, finds that tenant's database and upserts
 * the posted recipe detail list into it. Each failed check answers early, so the body is read only
 * after both pass.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.ResepDetailModel
import snr.keikopos.models.toEntity

// Upserts the posted recipe details into the tenant database of the given e-mail.
internal class RoutesInstallRoutesClosure8x3x37x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing parameter makes the not-null assertion throw instead of answering with a
            // status.
            val email = call.parameters["email"]!!
            if (!requireValidAuth(call, email)) {
                call.respond(HttpStatusCode.Unauthorized); return
            }
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound); return
            }

            val list = call.receive<List<ResepDetailModel>>()
            // Each entity's isSynced is overwritten with the value derived from the e-mail,
            // whatever the client sent.
            db.resepDetailDao().upsert(list.map { it.toEntity().copy(isSynced = RegistryService.isSyncedMasukHost(email)) })
            call.respond(HttpStatusCode.OK)
        }
    }
}
