/*
 * Saves a stock-split transaction (a head plus its details) into the tenant database chosen by the
 * email path parameter. The request body is read as PecahStockTransactionDto. Inside one write
 * transaction, a head that does not exist yet is saved through upsertPecahStockWithTriggers. A
 * head that exists but differs is upserted together with its details directly, and an identical
 * head is left alone. An unknown tenant gets 404, and any exception gets 500 with its message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertPecahStockWithTriggers
import snr.keikopos.models.PecahStockTransactionDto
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x81x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // The route must supply an email parameter; if it is absent, the !! throws before the
            // try, so this handler's 500 response is not sent.
            val email = call.parameters["email"]!!
            // The return leaves invoke right after the 404, so no request body is read and nothing
            // is written.
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            try {
                val receivedDto = call.receive<PecahStockTransactionDto>()
                // The lookup and the writes run in one write transaction, so the existence check
                // and the upsert see the same state.
                db.dalamTransaksiTulis {
                    val existingHead = db.pecahStockDao().selectHeadById(receivedDto.head.id)

                    if (existingHead == null) {
                        // rowVersion is stamped with the server's current time, and isSynced is
                        // derived from the tenant email.
                        val newHeadEntity = receivedDto.head.toEntity().copy(
                            rowVersion = System.currentTimeMillis(),
                            isSynced = RegistryService.isSyncedMasukHost(email)
                        )
                        val newDetailsEntity = receivedDto.details.map { it.toEntity() }

                        upsertPecahStockWithTriggers(
                            newHeadEntity,
                            newDetailsEntity,
                            db.pecahStockDao(),
                            db.stockDao(),
                            db.barangDao()
                        )
                    } else if (!isiPecahStockSama(existingHead, receivedDto.head)) {
                        // Caso 2: EDIT. Perbarui transaksi, tapi JANGAN sentuh stok.
                        val masterHeadEntity = receivedDto.head.toEntity().copy(
                            rowVersion = System.currentTimeMillis(),
                            isSynced = RegistryService.isSyncedMasukHost(email)
                        )
                        // Only the head and details are upserted on this path; the stock and
                        // barang DAOs are never passed in.
                        db.pecahStockDao().upsertHead(masterHeadEntity)

                        val masterDetailsEntity = receivedDto.details.map { it.toEntity() }
                        db.pecahStockDao().upsertDetails(masterDetailsEntity)
                    }
                    // Jika `existingHead` ada dan datanya sama, tidak ada aksi yang diambil.
                }
                // This is reached both after a write and when the head matched, so an unchanged
                // resend also gets success.
                call.response.status(HttpStatusCode.OK)
                call.respond(mapOf("status" to "success"))
            } catch (e: Exception) {
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving PecahStock: ${e.message}")
            }
        }
    }
}
