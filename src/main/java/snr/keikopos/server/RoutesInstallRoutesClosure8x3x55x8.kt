package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

// Hapus (soft) supplier.
internal class RoutesInstallRoutesClosure8x3x55x8(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val id = call.parameters["id"]!!
            val db = registryService.getTenantDb(email)
                ?: return call.respond(HttpStatusCode.NotFound)
            val dao = db.supplierDao()
            dao.selectById(id)?.let { db.supplierDao().upsert(it.copy(rowVersion = System.currentTimeMillis(), isDeleted = 1)) }
            call.respond(HttpStatusCode.OK)
        }
    }
}
