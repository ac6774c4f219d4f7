/*
 * Stores a tenant's karyawan records: the email path parameter selects the tenant database, and
 * each KaryawanSyncDto in the JSON list body becomes an entity with server-set fields before the
 * list goes to the DAO in one upsert call.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.shared.repository.KaryawanSyncDto
import snr.keikopos.shared.repository.toEntity

internal class RoutesInstallRoutesClosure8x3x16x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) = with(context) {
        val email = call.parameters["email"]!!
        // An unknown tenant gets 404 and the body is never received.
        val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)

        val karyawanRequest = call.receive<List<KaryawanSyncDto>>()
        db.karyawanDao().upsert(karyawanRequest.map {
            // The client's updatedAt is never kept; each record takes its own server clock
            // reading.
            it.toEntity().copy(
                updatedAt = System.currentTimeMillis(),
                isSyncedMasuk = RegistryService.isSyncedMasukHost(email)
            )
        })
        call.respond(HttpStatusCode.OK)
    }
}
