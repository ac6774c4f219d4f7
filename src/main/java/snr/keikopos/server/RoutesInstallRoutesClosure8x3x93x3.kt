/*
 * Saves an incoming cash-in entry into the tenant database picked by the email path parameter. It
 * answers 404 when no tenant database exists. Otherwise it reads the body, stamps the entity with
 * the current time as row version and a sync flag from RegistryService, and upserts it. It reports
 * success, or a 500 with the exception message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.KasMasukTransactionDto
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x93x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // This runs outside the try block, so a missing email parameter throws here instead of
        // getting the 500 reply.
        val email = call.parameters["email"]!!
        val tenantDb = registryService.getTenantDb(email)

        if (tenantDb == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }

        try {
            val transaction = call.receive<KasMasukTransactionDto>()
            val kasMasukDao = tenantDb.kasMasukDao()

            // Because this is an upsert, resending the same entry overwrites the stored row and
            // gives it a fresh rowVersion.
            kasMasukDao.upsert(
                transaction.entry.toEntity().copy(
                    rowVersion = System.currentTimeMillis(),
                    isSynced = RegistryService.isSyncedMasukHost(email)
                )
            )

            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("status" to "success"))
        } catch (e: Exception) {
            e.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error saving KasMasuk: ${e.message}")
        }
    }
}
