/*
 * Answers a back-office request for one store's mechanics. The email query parameter picks the
 * store, installBoPendukungRoutesTenant resolves that store's database through registryService,
 * and each mechanic row is mapped into a BoMekanikItem for the response. A blank email or an
 * unresolved database ends the call early with an error status and a BoAksiResponse.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Lists a store's mechanics; deleted ones are included when the call asks for them.
 */
internal class BoPendukungRoutesInstallBoPendukungRoutesClosure1x7(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        // Trimming first means an email of only spaces counts as blank, and a missing parameter
        // becomes an empty string, so both are rejected.
        val email = context.call.request.queryParameters["email"]?.trim().orEmpty()
        if (email.isBlank()) {
            // The status is set before respond so the error body is sent with 400.
            context.call.response.status(HttpStatusCode.BadRequest)
            context.call.respond(BoAksiResponse(success = false, message = "Email toko wajib diisi"))
            return
        }
        // A null result means no database was found for that email; return inside run exits
        // invoke, so no query runs.
        val db = installBoPendukungRoutesTenant(registryService, email) ?: run {
            context.call.response.status(HttpStatusCode.NotFound)
            context.call.respond(BoAksiResponse(success = false, message = "Database toko tidak ditemukan"))
            return
        }
        val dao = db.mekanikDao()
        val semuaMekanik =
            if (context.call.termasukTerhapus()) dao.selectAfter(0L)
            else dao.selectAll()
        // Each item keeps its isDeleted flag, so a list that includes deleted mechanics can still
        // be told apart.
        context.call.respond(
            semuaMekanik.map { m ->
                BoMekanikItem(
                    id = m.id,
                    nama = m.nama,
                    spesialisasi = m.spesialisasi,
                    tarifPerJam = m.tarifPerJam,
                    status = m.status,
                    isDeleted = m.isDeleted,
                )
            },
        )
    }
}
