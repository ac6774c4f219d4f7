/*
 * Handles one Ktor request: it looks up the tenant database, reads the body as a jurnal DTO,
 * applies it through terapkanJurnal and answers 200 with a string map. A missing tenant gives 404,
 * and any exception during receive or apply gives 500.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.JurnalTransactionDto

/**
 * Receives a jurnal transaction for the tenant named by the `email` path parameter,
 * applies it to the tenant database and reports whether it was applied.
 */
internal class RoutesInstallRoutesClosure8x3x85x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            val tenantDb: KeikoDatabase? = registryService.getTenantDb(email)
            // A null database skips reading the body entirely.
            if (tenantDb != null) {
                try {
                    val jurnalDto = call.receive<JurnalTransactionDto>()

                    // The third argument is a static check on the same email.
                    val diterapkan = terapkanJurnal(tenantDb, jurnalDto, RegistryService.isSyncedMasukHost(email))

                    call.response.status(HttpStatusCode.OK)
                    // The Boolean is sent as text, so true becomes "true".
                    call.respond(mapOf("status" to "success", "diterapkan" to diterapkan.toString()))
                } catch (e: Exception) {
                    e.printStackTrace()
                    call.response.status(HttpStatusCode.InternalServerError)
                    // A null message is printed as "null".
                    call.respond("Error saving Jurnal: ${e.message}")
                }
            } else {
                call.respond(HttpStatusCode.NotFound)
            }
        }
    }
}
