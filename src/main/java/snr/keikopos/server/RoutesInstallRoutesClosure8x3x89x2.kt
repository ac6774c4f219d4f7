/*
 * Handles a batch push of AkunGroup records for the tenant found by the email path parameter. It
 * decodes the body, lets siapkanEntitiesAmanDenganLaporan split the rows into accepted and
 * rejected, upserts the accepted ones, and reports both through respondBatchPush.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.AkunGroupModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x89x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(post: RoutingContext) {
        val call = post.call
        // A missing email parameter throws here, before the try block, so the catch below does not
        // handle it.
        val email = call.parameters["email"]!!
        val tenantDb = registryService.getTenantDb(email)

        // An unknown tenant gets 404 and the body is never read.
        if (tenantDb == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }

        val db = tenantDb
        try {
            val list = call.receive<List<AkunGroupModel>>()
            val entities = list.map { it.toEntity() }

            // Rows are matched by id. For a tombstone copy, the new id is parsed as Int, and if
            // parsing fails the row keeps its old id.
            val hasil = db.siapkanEntitiesAmanDenganLaporan(
                tabel = "AkunGroup",
                entities = entities,
                kunci = { listOf("id" to it.id.toString()) },
                idDari = { it.id.toString() },
                salinDariTombstone = { item, newId -> item.copy(id = newId.id.toIntOrNull() ?: item.id) },
                versiDari = { it.rowVersion }
            )

            // Accepted rows are stamped with the server time before being stored
            val sekarang = System.currentTimeMillis()
            // Every accepted row in one batch gets the same rowVersion.
            hasil.diterima.forEach { item ->
                val finalEntity = item.copy(rowVersion = sekarang)
                db.akunGroupDao().upsert(finalEntity)
            }

            call.respondBatchPush(hasil.diterima.size, hasil.ditolak)

        } catch (e: Exception) {
            // Any decode, preparation or upsert failure becomes a 500 with the message, and rows
            // upserted before the failure stay stored.
            e.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error saving AkunGroup Batch: ${e.message}")
        }
    }
}
