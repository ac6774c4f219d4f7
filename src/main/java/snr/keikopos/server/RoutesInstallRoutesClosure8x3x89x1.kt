/*
 * Saves one AkunGroup for the tenant named by the email path parameter: it finds that tenant's
 * database, passes the received model through siapkanEntitiesAmanDenganLaporan, upserts each entry
 * of diterima with a new rowVersion, and replies through respondBatchPush with the diterima count
 * and ditolak.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.AkunGroupModel
import snr.keikopos.models.toEntity

class RoutesInstallRoutesClosure8x3x89x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        val email = routingContext.call.parameters["email"]!!
        // An email with no tenant database ends the call with 404 before the body is read.
        val db = registryService.getTenantDb(email) ?: return routingContext.call.respond(HttpStatusCode.NotFound)

        try {
            // Model tunggal dibungkus ke list supaya lewat jalur batch.
            val entities = listOf(routingContext.call.receive<AkunGroupModel>().toEntity())

            val hasil = db.siapkanEntitiesAmanDenganLaporan(
                "AkunGroup",
                entities,
                { listOf("id" to it.id.toString()) },
                { it.id.toString() },
                { e, t -> e.copy(id = t.id.toIntOrNull() ?: e.id) },
                { it.rowVersion }
            )
            // One timestamp is taken once so every upserted row gets the same rowVersion.
            val sekarang = System.currentTimeMillis()

            hasil.diterima.forEach { akun ->
                db.akunGroupDao().upsert(akun.copy(rowVersion = sekarang))
            }

            routingContext.call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
        } catch (e: Exception) {
            // Any failure in the try block, including a body that cannot be read as
            // AkunGroupModel, becomes a 500 response with the exception message.
            e.printStackTrace()
            routingContext.call.response.status(HttpStatusCode.InternalServerError)
            routingContext.call.respond("Error saving AkunGroup: ${e.message}")
        }
    }
}
