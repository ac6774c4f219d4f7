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
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            try {
                val model = call.receive<AkunCategoryModel>()

                // Proteksi rowVersion dengan siapkanEntitiesAmanDenganLaporan
                val hasil = siapkanEntitiesAmanDenganLaporan(
                    db = db,
                    namaTabel = "AkunCategory",
                    inputItems = listOf(model.toEntity()),
                    carSelektor = { listOf("id" to it.id.toString()) },
                    getSyncId = { it.id.toString() },
                    buatEntityDenganVersi = { inputItem, barisLama ->
                        inputItem.copy(
                            id = barisLama.id.toIntOrNull() ?: inputItem.id
                        )
                    },
                    ambilRowVersion = { it.rowVersion }
                )

                // Simpan hanya yang diterima ke database tenant, dengan rowVersion baru
                val sekarang = System.currentTimeMillis()
                hasil.diterima.forEach { entity ->
                    db.akunCategoryDao().upsert(entity.copy(rowVersion = sekarang))
                }

                // Laporkan hasil (diterima dan ditolak) kembali ke client
                call.respondBatchPush(
                    jumlahDiterima = hasil.diterima.size,
                    itemDitolak = hasil.ditolak
                )

            } catch (e: Exception) {
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving AkunCategory: ${e.message}")
            }
        }
    }
}
