package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.MekanikModel
import snr.keikopos.models.toEntity

/** Route handler that upserts the mechanics posted for a tenant. */
internal class RoutesInstallRoutesClosure8x3x43x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // This throws if the route carries no email parameter.
            val email = call.parameters["email"]!!
            // The order matches the checklist handler: a 401 comes before any 404, so tenant
            // existence is hidden from unauthorized callers.
            if (!requireValidAuth(call, email)) { call.respond(HttpStatusCode.Unauthorized); return }
            val db = registryService.getTenantDb(email) ?: run { call.respond(HttpStatusCode.NotFound); return }
            val items = call.receive<List<MekanikModel>>()

            db.mekanikDao().upsertAll(items.map {
                // Any client-sent isSynced and rowVersion values are replaced. The flag
                // depends only on the email.
                it.toEntity().copy(
                    isSynced = RegistryService.isSyncedMasukHost(email),
                    rowVersion = System.currentTimeMillis()
                )
            })
            call.respond(HttpStatusCode.OK)
        }
    }
}
