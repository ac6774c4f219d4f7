/*
 * Ktor route handler that looks up a tenant database by the email path parameter, deletes its
 * automatic journal details and then heads for the given source date, and responds with the number
 * of heads removed.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Batalkan semua jurnal auto untuk 1 tanggal. */
internal class RoutesInstallRoutesClosure8x3x86(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing parameter throws here, outside the try, so it never reaches the 500
            // response below.
            val email = call.parameters["email"]!!
            val dateStr = call.parameters["dateStr"]!!
            val database = registryService.getTenantDb(email)
            if (database == null) {
                call.respond(HttpStatusCode.NotFound); return
            }
            try {
                // Both deletes get this same timestamp as their version.
                val versi = System.currentTimeMillis()
                database.jurnalDetailDao().deleteAutoDetailsBySourceDate(dateStr, versi)
                val jumlah = database.jurnalHeadDao().deleteAutoBySourceDate(dateStr, versi)
                // The count comes only from the head deletion; detail rows are not counted.
                call.respond(HttpStatusCode.OK, mapOf("dibatalkan" to jumlah))
            } catch (e: Exception) {
                e.printStackTrace()
                call.respond(HttpStatusCode.InternalServerError, "Error batalkan jurnal auto: ${e.message}")
            }
        }
    }
}
