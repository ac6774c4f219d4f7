/*
 * Serves a tenant's goods list as a route handler. It resolves the tenant database from the email
 * path parameter and answers 404 when none exists. Otherwise it responds with view rows, and a
 * query flag picks the query.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Lists all goods of a tenant; deleted ones too when `termasukTerhapus` is "1" or "true". */
class RoutesInstallRoutesClosure8x3x47x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
        if (db == null) { call.respond(HttpStatusCode.NotFound); return }
        // Only "1" or any casing of "true" turns on deleted rows. "yes", "0" or an absent
        // parameter all give false.
        val termasukTerhapus = call.request.queryParameters["termasukTerhapus"]
            ?.let { it == "1" || it.equals("true", ignoreCase = true) } ?: false
        val list = if (termasukTerhapus) db.barangDao().selectAllVBarangTermasukTerhapus()
                   else db.barangDao().selectAllVBarang()
        call.respond(list)
    }
}
