/*
 * Handles a route that returns one supplier of a tenant. It resolves the tenant database from the
 * email path parameter, then looks the supplier up by its kode path parameter. If either lookup
 * fails, it responds with a 404.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.bacaSaldoSupplierUntuk
import snr.keikopos.models.toModel

// Satu supplier per kode; saldo turunan dipakai bila ada.
internal class RoutesInstallRoutesClosure8x3x55x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val kode = call.parameters["kode"]!!
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val entity = db.supplierDao().selectByKode(kode) ?: return call.respond(HttpStatusCode.NotFound)
            // Derived balances are read for just this one kode, so an absent key yields null.
            val saldoTurunan = bacaSaldoSupplierUntuk(db, listOf(kode))[kode]
            // When no derived balance exists, the response keeps the stored saldo of the converted
            // entity.
            call.respond(entity.toModel().copy(saldo = saldoTurunan ?: entity.toModel().saldo))
        }
    }
}
