/*
 * Returns every access-rights record of a tenant. Auth is checked against the email path parameter
 * first. Only then is the tenant database resolved and each DAO entity converted with toModel.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.toModel

/**
 * Balikin semua hak akses milik tenant, setelah auth-nya dicek.
 */
internal class RoutesInstallRoutesClosure8x3x30(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) = with(context) {
        val email = call.parameters["email"]!!
        if (!requireValidAuth(call, email)) {
            return call.respond(HttpStatusCode.Unauthorized)
        }
        // An unknown tenant gets 404 with no body, and only after auth has passed.
        val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
        val hakAkses: List<HakAksesModel> = db
            .hakAksesDao()
            .getAllHakAkses()
            .map { it.toModel() }
        call.respond(hakAkses)
    }
}
