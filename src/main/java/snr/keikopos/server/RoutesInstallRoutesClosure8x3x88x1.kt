/*
 * Stores one AkunCategory record sent by a client into the database of the tenant chosen by the
 * email path parameter. siapkanEntitiesAmanDenganLaporan sorts the entity into accepted or
 * rejected using its id and rowVersion. Accepted entities are upserted with a fresh rowVersion,
 * and the client gets both results back.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.AkunCategoryModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x88x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing email parameter throws here, outside the try block, so it does not get the
            // 500 reply below.
            val email = call.parameters["email"]!!
            // An unknown tenant gets a 404 before the request body is read.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            try {
                val model = call.receive<AkunCategoryModel>()

                // Proteksi rowVersion dengan siapkanEntitiesAmanDenganLaporan
                val hasil = db.siapkanEntitiesAmanDenganLaporan(
                    tabel = "AkunCategory",
                    entities = listOf(model.toEntity()),
                    kunci = { listOf("id" to it.id.toString()) },
                    idDari = { it.id.toString() },
                    salinDariTombstone = { inputItem, barisLama ->
                        inputItem.copy(
                            id = barisLama.id.toIntOrNull() ?: inputItem.id
                        )
                    },
                    versiDari = { it.rowVersion }
                )

                // Simpan hanya yang diterima ke database tenant, dengan rowVersion baru
                val sekarang = System.currentTimeMillis()
                // All accepted entities get the same timestamp as their new rowVersion.
                hasil.diterima.forEach { entity ->
                    db.akunCategoryDao().upsert(entity.copy(rowVersion = sekarang))
                }

                // Laporkan hasil (diterima dan ditolak) kembali ke client
                call.respondBatchPush(
                    diterima = hasil.diterima.size,
                    ditolak = hasil.ditolak
                )

            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure, including an unreadable body, is answered with status 500 and the
                // exception message.
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving AkunCategory: ${e.message}")
            }
        }
    }
}
