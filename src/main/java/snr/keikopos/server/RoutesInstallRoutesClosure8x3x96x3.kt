/*
 * Saves a pushed batch of bill-of-materials rows into the tenant database chosen by the email path
 * parameter. The database call splits the rows into accepted and rejected ones before anything is
 * written, and only the accepted rows are upserted.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BillOfMaterialsModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x96x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The !! throws when email is absent, outside the try, so no 500 reply is built here.
            val email = call.parameters["email"]!!
            // An unknown tenant gets 404 before the body is read.
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            try {
                val models = call.receive<List<BillOfMaterialsModel>>()
                val entities = models.map { it.toEntity() }
                // Business key: produkJadi + kodeBahan (satu baris BoM per bahan per produk jadi).
                val hasil = db.siapkanEntitiesAmanDenganLaporan(
                    tabel = "BillOfMaterials",
                    entities = entities,
                    kunci = { listOf("produkJadi" to it.produkJadi, "kodeBahan" to it.kodeBahan) },
                    idDari = { it.id },
                    salinDariTombstone = { e, t -> e.copy(id = t.id) },
                    versiDari = { it.rowVersion },
                )
                // One timestamp per request, so every accepted row shares the same rowVersion,
                // replacing the client's value.
                val sekarang = System.currentTimeMillis()
                db.billOfMaterialsDao().upsert(hasil.diterima.map { it.copy(rowVersion = sekarang) })
                call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
            } catch (e: Exception) {
                // Any decode, check or save failure gives 500 with the exception message.
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving BillOfMaterials Batch: ${e.message}")
            }
        }
    }
}
