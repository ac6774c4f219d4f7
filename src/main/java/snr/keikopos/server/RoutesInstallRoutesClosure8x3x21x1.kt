/*
 * Stores a client's StockSnapshotModel list in the tenant database chosen by the email path
 * parameter, upserting it in one call through stockSnapshotDao and answering 200 OK, or 404 when
 * no tenant matches.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toEntity
import snr.keikopos.models.StockSnapshotModel

internal class RoutesInstallRoutesClosure8x3x21x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val tenantDb = registryService.getTenantDb(email)
            
            if (tenantDb == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val modelList = call.receive<List<StockSnapshotModel>>()
            val dao = tenantDb.stockSnapshotDao()
            
            // The server overwrites updatedAt with its own clock, reading it once per entity, and
            // sets isSyncedMasuk from the email alone, so that flag is the same for every entity
            // in the request.
            val entities = modelList.map { model ->
                model.toEntity()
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
