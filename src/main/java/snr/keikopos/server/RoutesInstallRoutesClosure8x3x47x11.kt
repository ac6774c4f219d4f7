/*
 * Handles a batch push of Barang records for the tenant named by the email path parameter.
 * Incoming models become entities and are screened by siapkanEntitiesAmanDenganLaporan. The
 * accepted rows are restamped and written through the barang, multi-price and stock DAOs, and the
 * reply reports the accepted count and the rejected list.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.syncBarangsWithTriggers
import snr.keikopos.models.BarangModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x47x11(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // An unknown tenant ends the request with 404 before the body is read.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val dari = call.receive<List<BarangModel>>().map { it.toEntity() }
            val hasil = db.siapkanEntitiesAmanDenganLaporan(
                tabel = "Barang",
                entities = dari,
                kunci = { listOf("kode" to it.kode) },
                idDari = { it.id },
                salinDariTombstone = { mobile, local -> mobile.copy(id = local.id, isDeleted = 0) },
                versiDari = { it.rowVersion }
            )
            val now = System.currentTimeMillis()
            // Every accepted row gets the same server time as rowVersion, replacing the version
            // the client sent.
            val diterima = hasil.diterima.map { it.copy(rowVersion = now, isSynced = RegistryService.isSyncedMasukHost(email)) }

            val barangDao = db.barangDao()
            val multiPriceDao = db.barangMultiPriceDao()
            val stockDao = db.stockDao()

            syncBarangsWithTriggers(diterima, barangDao, multiPriceDao, stockDao)
            call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
        }
    }
}
