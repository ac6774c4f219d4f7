/*
 * Saves one pushed AkunHeader for the tenant database found by the email path parameter. The body
 * becomes a single entity, which siapkanEntitiesAmanDenganLaporan checks against the "AkunHeader"
 * table by its id. Only accepted items are upserted, with their rowVersion replaced by the server
 * clock. The reply gives the accepted count and the rejected entries.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.AkunHeaderModel
import snr.keikopos.models.toEntity

/**
 * Handler POST AkunHeader: data masuk disaring lewat guard upsert,
 * yang diterima disimpan ulang dengan rowVersion dari waktu server.
 *
 * @param registryService Service untuk akses database tenant
 */
internal class RoutesInstallRoutesClosure8x3x90x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.parameters["email"]!!

        val db = registryService.getTenantDb(email)
        // An unknown tenant gets a bare 404, and the request body is never read.
        if (db == null) { call.respond(HttpStatusCode.NotFound); return }

        try {
            val model = call.receive<AkunHeaderModel>()
            val entity = listOf(model.toEntity())

            // If the id from a tombstone row does not parse as an Int, the item keeps its own id.
            val hasil = db.siapkanEntitiesAmanDenganLaporan(
                tabel = "AkunHeader",
                entities = entity,
                kunci = { listOf("id" to it.id.toString()) },
                idDari = { it.id.toString() },
                salinDariTombstone = { item, baris -> item.copy(id = baris.id.toIntOrNull() ?: item.id) },
                versiDari = { it.rowVersion }
            )

            // One timestamp is shared by all accepted items, and the client rowVersion is used
            // only for the check above.
            val serverNow = System.currentTimeMillis()
            hasil.diterima.forEach { item ->
                db.akunHeaderDao().upsert(item.copy(rowVersion = serverNow))
            }

            call.respondBatchPush(diterima = hasil.diterima.size, ditolak = hasil.ditolak)
        } catch (e: Exception) {
            e.printStackTrace()
            // Errors from receive, the check or the upsert all end in a 500 with the exception
            // message as text.
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error saving AkunHeader: ${e.message}")
        }
    }
}
