/*
 * Accepts a client's batch of multi-price item models for the tenant named by the email path
 * parameter. It stores the entries the tenant database accepts and answers with the accepted count
 * and the rejected list.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.toEntity

/** Terima batch BarangMultiPriceModel dari client */
internal class RoutesInstallRoutesClosure8x3x48x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // An unknown tenant gets 404, and the method returns before the request body is read.
            val db = registryService.getTenantDb(email) ?: run { call.respond(HttpStatusCode.NotFound); return }
            val models = call.receive<List<BarangMultiPriceModel>>()
            val entities = models.map { it.toEntity() }
            // Rows are matched on kode plus satuan, with a null in either treated as an empty
            // string. The id and rowVersion lambdas also feed the check.
            val hasil = db.siapkanEntitiesAmanDenganLaporan(
                "BarangMultiPrice", entities,
                kunci = { listOf("kode" to (it.kode ?: ""), "satuan" to (it.satuan ?: "")) },
                idDari = { it.id },
                salinDariTombstone = { e, terkunci -> e.copy(id = terkunci.id) },
                versiDari = { it.rowVersion }
            )
            // The clock is read once, so every accepted row in this batch gets the same
            // rowVersion.
            val now = System.currentTimeMillis()
            db.barangMultiPriceDao().upsert(hasil.diterima.map {
                it.copy(rowVersion = now, isSynced = RegistryService.isSyncedMasukHost(email))
            })
            call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
        }
    }
}
