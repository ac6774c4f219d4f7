/*
 * Ktor route handler that resolves the tenant database from the email path parameter and responds
 * with the full list of jual_head ids from its jual DAO.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.KeikoDatabase

/**
 * Daftar SEMUA id jual_head milik tenant (hanya kolom `id`).
 *
 * Balas 404 bila tenant untuk email tersebut tidak ditemukan.
 *
 * ⚠️ CATATAN BATASAN: endpoint ini mengembalikan SELURUH id tanpa
 * paginasi/filter tanggal.
 */
internal class RoutesInstallRoutesClosure8x3x56x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        // The !! throws when the call carries no email parameter, so no response is built here.
        val email = context.call.parameters["email"]!!

        val tenant: KeikoDatabase? = registryService.getTenantDb(email)
        if (tenant == null) {
            // Returning right after the 404 keeps the DAO from being reached when no tenant
            // matches.
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        val ids: List<String> = tenant.jualDao().selectAllHeadIds()

        context.call.respond(ids)
    }
}
