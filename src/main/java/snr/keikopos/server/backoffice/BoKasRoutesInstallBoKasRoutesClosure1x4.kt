/*
 * Restores a soft-deleted kas masuk row: the handler finds the tenant database from the email
 * query parameter, loads the row by the path id and writes it back undeleted. Each lookup failure
 * answers 404 with a BoAksiResponse before anything is written.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Route handler that restores a kas masuk row of the tenant named by the "email" query parameter.
internal class BoKasRoutesInstallBoKasRoutesClosure1x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // Missing parameters become empty strings rather than null, so both lookups always
            // receive a string.
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val id = call.parameters["id"]?.trim().orEmpty()
            val tenantDb = installBoKasRoutesTenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val existing = tenantDb.kasMasukDao().selectById(id) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Kas masuk tidak ditemukan"))
                return
            }
            // The version always grows: stored 2000 with a clock of 1500 gives max(1500, 2001) =
            // 2001, otherwise the current millis win.
            tenantDb.kasMasukDao().upsert(
                existing.copy(
                    isDeleted = 0,
                    isSynced = 0,
                    rowVersion = maxOf(System.currentTimeMillis(), existing.rowVersion + 1L),
                ),
            )
            call.respond(BoAksiResponse(true, "Kas masuk dipulihkan"))
        }
    }
}
