/*
 * Registers the back-office endpoint for sector SPK lists under the given route, passing the
 * registry service on to its request handler so that it can reach tenant databases.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService

/**
 * Routes back office untuk aplikasi Sektor: daftar SPK sektor milik toko (tenant) yang dipilih lewat email.
 */

/** Nilai null menjadi string kosong. */
fun sektorBersih(value: String?): String =
    value.orEmpty()

/**
 * The routes are installed on the receiver Route, so the final paths are prefixed by whatever
 * route this is called on.
 */
fun Route.installBoSektorRoutes(registryService: RegistryService) {

    // Email toko: dari body bila ada, selain itu dari query parameter.
    fun emailSektor(call: ApplicationCall, bodyEmail: String?): String =
        bodyEmail?.trim()?.takeIf { it.isNotBlank() } ?: call.request.queryParameters["email"]?.trim().orEmpty()

    // Database tenant milik email, null bila tidak terdaftar.
    suspend fun tenant(email: String): KeikoDatabase? =
        registryService.tenantDatabase(email)

    // Nested under this prefix, the GET handler answers at /api/backoffice/sektor/spk/list.
    route("/api/backoffice/sektor") {
        get("/spk/list", BoSektorRoutesInstallBoSektorRoutesClosure3x2(registryService))
    }
}
