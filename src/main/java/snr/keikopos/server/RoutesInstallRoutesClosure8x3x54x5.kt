/*
 * Answers a route with one customer, found by code in the tenant database chosen by email, with
 * saldo and point replaced by derived values; a missing tenant or customer gives 404 Not Found.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.bacaSaldoPelangganUntuk
import snr.keikopos.models.toModel

/** Customer berdasarkan kode, dengan saldo/point turunan (lihat bacaSaldoPelangganUntuk). */
internal class RoutesInstallRoutesClosure8x3x54x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // Both path parameters are asserted non-null, so an absent one throws before any
            // lookup.
            val email = call.parameters["email"]!!
            val kode = call.parameters["kode"]!!
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val c = db.customerDao().selectByKode(kode) ?: return call.respond(HttpStatusCode.NotFound)
            // Saldo/Point turunan menimpa nilai tersimpan bila tersedia.
            val saldoTurunan = bacaSaldoPelangganUntuk(db, listOf(kode))[kode]
            // Point becomes pointAwal plus this ledger sum, e.g. 10 + 5 = 15; with no pointAwal
            // the stored point stays.
            val poinTurunan = db.jualDao().sumPointLedgerByCustomer(kode).toDouble()
            val model = c.toModel()
            call.respond(model.copy(
                saldo = saldoTurunan ?: c.toModel().saldo,
                point = c.toModel().pointAwal?.let { it + poinTurunan } ?: c.toModel().point
            ))
        }
    }
}
