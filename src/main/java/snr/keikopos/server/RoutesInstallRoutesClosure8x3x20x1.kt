/*
 * Stores a client's KasBonSyncDto list in the tenant database chosen by the email path parameter.
 * The tenant is looked up first, then the body is read, converted to entities and upserted in one
 * call through kasBonDao, and the response is 200 OK.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.shared.repository.KasBonSyncDto
import snr.keikopos.shared.repository.toEntity

internal class RoutesInstallRoutesClosure8x3x20x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val tenantDb = registryService.getTenantDb(email)
            
            // An unknown email ends the request with 404 before the body is read, so nothing is
            // written.
            if (tenantDb == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val dtoList = call.receive<List<KasBonSyncDto>>()
            val dao = tenantDb.kasBonDao()
            
            val entities = dtoList.map { dto ->
                dto.toEntity()
                    .copy(
                        updatedAt = System.currentTimeMillis(),
                        isSyncedMasuk = RegistryService.isSyncedMasukHost(email)
                    )
            }
            
            dao.upsert(entities)
            call.respond(HttpStatusCode.OK)
        }
    }
}
