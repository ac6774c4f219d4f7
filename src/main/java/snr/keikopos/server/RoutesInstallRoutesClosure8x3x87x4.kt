package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

/**
 * Returns the akun entries of the tenant database changed after the `lastVersion` query parameter.
 */
class RoutesInstallRoutesClosure8x3x87x4 internal constructor(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) = with(context) {
        val email = call.parameters["email"]!!
        if (!call.requireValidAuth(email)) {
            call.respond(HttpStatusCode.Unauthorized)
            return
        }
        // A missing or non-numeric lastVersion falls back to 0, returning every akun changed after
        // 0.
        val lastVersion = call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L
        val db = registryService.getTenantDb(email) ?: run {
            call.respond(HttpStatusCode.NotFound); return
        }
        try {
            val akunEntities = db.akunDao().selectAfter(lastVersion)
            // Deleted entries carry isDeleted = 1 and a fresh rowVersion, so they appear here and
            // clients learn of removals.
            call.respond(akunEntities.map { it.toModel() })
        } catch (e: Exception) {
            e.printStackTrace()
            // The status is set before respond so the error text is sent with 500 rather than 200.
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error syncing Akun: ${e.message}")
        }
    }
}
