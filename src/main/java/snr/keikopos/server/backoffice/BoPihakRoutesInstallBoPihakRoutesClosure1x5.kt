/*
 * Lists the active customer types of the store database picked by the email query parameter. It
 * answers 404 with a failure message when no database is found, and otherwise a JSON list.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoPihakRoutesInstallBoPihakRoutesClosure1x5(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        context.customerTypeList(registryService)
    }
}

private suspend fun RoutingContext.customerTypeList(registryService: RegistryService) {
    // A missing parameter becomes an empty string, so the lookup still runs and only a null result
    // leads to the 404.
    val email = call.request.queryParameters["email"]?.trim().orEmpty()
    val db = installBoPihakRoutesTenant(registryService, email)
    if (db == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
        return
    }
    // Each row becomes a map, so the id is sent under the key kode.
    val list = db.customerTypeDao().selectAllActive()
        .map { mapOf("kode" to it.id, "nama" to it.nama) }

    call.respond(list)
}
