package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure8x3x88x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // Auth is checked before the tenant lookup, so an unauthorized caller gets 401, never
            // 404.
            if (!call.requireValidAuth(email)) { call.respond(HttpStatusCode.Unauthorized); return }
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            // A missing or non-numeric id, or an id with no row, skips the update, yet the call
            // still answers OK. A found row gets the current time and isDeleted 1.
            call.parameters["id"]?.toIntOrNull()
                ?.let { db.akunCategoryDao().selectById(it) }
                ?.copy(rowVersion = System.currentTimeMillis(), isDeleted = 1)
                ?.let { db.akunCategoryDao().upsert(it) }
            call.respond(HttpStatusCode.OK)
        }
    }
}
