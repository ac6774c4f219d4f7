package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BarangUnitModel
import snr.keikopos.models.toEntity

/** POST handler: upserts a batch of barang units into the tenant's database. */
class RoutesInstallRoutesClosure8x3x50x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    /**
     * An unknown tenant email gets a bare 404 before the request body is read.
     */
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val tenantDb = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val rows = call.receive<List<BarangUnitModel>>()
            // The helper returns accepted rows (diterima) and rejected ones (ditolak); each row's
            // key is its trimmed barcode, or no key when that barcode is null or blank, and a
            // tombstone match copies the other row's id.
            val hasil =
                tenantDb.siapkanEntitiesAmanDenganLaporan(
                    tabel = "BarangUnit",
                    entities = rows.map { it.toEntity() },
                    kunci = { e -> e.barcode?.trim()?.takeIf(String::isNotBlank)?.let { listOf("barcode" to it) } ?: emptyList() },
                    idDari = { it.id },
                    salinDariTombstone = { e, b -> e.copy(id = b.id) },
                    versiDari = { it.rowVersion },
                )
            // One timestamp is taken per request, so every accepted row in the batch gets the same
            // rowVersion.
            val sekarang = System.currentTimeMillis()
            // isSynced depends only on the email, so it is the same for every row.
            tenantDb.barangUnitDao().upsert(hasil.diterima.map { it.copy(rowVersion = sekarang, isSynced = RegistryService.isSyncedMasukHost(email)) })
            call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
        }
    }
}
