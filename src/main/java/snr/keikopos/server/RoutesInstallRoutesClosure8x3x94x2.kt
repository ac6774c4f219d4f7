/*
 * Ktor route handler that stores a posted RSalesDailyUser in the tenant database named by the
 * email path parameter, answering 404 when no tenant matches.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toEntity
import snr.keikopos.models.RSalesDailyUser

internal class RoutesInstallRoutesClosure8x3x94x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.parameters["email"]!!
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }
        val rel = call.receive<RSalesDailyUser>()
        // Any rowVersion sent by the client is replaced with the server clock, so every upsert
        // from this route carries a server-side timestamp.
        val entity = rel.toEntity().copy(
            rowVersion = System.currentTimeMillis()
        )
        tenantDb.dailyUserDao().upsert(entity)
        call.respond(HttpStatusCode.OK)
    }
}
