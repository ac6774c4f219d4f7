/*
 * Handles a batch push of AkunCategory records into the tenant database found by the email
 * parameter. The body's models become entities, which siapkanEntitiesAmanDenganLaporan splits into
 * diterima and ditolak; only diterima rows are upserted, and the response reports both.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.AkunCategoryModel
import snr.keikopos.models.toEntity

class RoutesInstallRoutesClosure8x3x88x2(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        // An unknown tenant answers 404 and returns before the body is read.
        val db = registryService.getTenantDb(email) ?: run {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }
        
        try {
            val models = context.call.receive<List<AkunCategoryModel>>()
            val entities = models.map { it.toEntity() }
            // For a tombstone key, the id is parsed as an Int, and the entity keeps its own id
            // when parsing fails.
            val hasil = db.siapkanEntitiesAmanDenganLaporan(
                tabel                  = "AkunCategory",
                entities               = entities,
                kunci                  = { listOf("id" to it.id.toString()) },
                idDari                 = { it.id.toString() },
                salinDariTombstone     = { e, pk -> e.copy(id = pk.id.toIntOrNull() ?: e.id) },
                versiDari              = { it.rowVersion }
            )

            // Every row in this batch gets this one timestamp as rowVersion, replacing the version
            // it arrived with.
            val sekarang = System.currentTimeMillis()
            hasil.diterima.forEach { entity ->
                db.akunCategoryDao().upsert(entity.copy(rowVersion = sekarang))
            }
            context.call.respondBatchPush(
                diterima      = hasil.diterima.size,
                ditolak       = hasil.ditolak
            )
        } catch(e: Exception) {
            e.printStackTrace()
            // Any failure while reading, preparing, upserting or responding ends here as a 500
            // carrying the exception message.
            context.call.response.status(HttpStatusCode.InternalServerError)
            context.call.respond("Error saving AkunCategory Batch: ${e.message}")
        }
    }
}
