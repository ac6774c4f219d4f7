/*
 * Receives a JSON batch of PecahStock transactions for the tenant database found by the email
 * parameter, and saves each record in its own dalamTransaksiTulis block. New heads go through
 * upsertPecahStockWithTriggers. Changed heads are upserted with their details directly. Unchanged
 * heads are skipped. Responds 404 for an unknown tenant, 200 after the whole list, or 500 on any
 * exception.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertPecahStockWithTriggers
import snr.keikopos.models.PecahStockTransactionDto
import snr.keikopos.models.toEntity

class RoutesInstallRoutesClosure8x3x81x5(private val registryService: RegistryService) :
    suspend (RoutingContext) -> Unit {
    override suspend fun invoke(post: RoutingContext) {
        // The !! sits outside the try, so a missing email parameter throws here instead of
        // producing the 500 response.
        val email = post.call.parameters["email"]!!
        val db = registryService.getTenantDb(email) ?: run {
            post.call.respond(HttpStatusCode.NotFound)
            return
        }

        try {
            val pecahStocks = post.call.receive<List<PecahStockTransactionDto>>()

            pecahStocks.forEach { dto ->
                db.dalamTransaksiTulis {
                    val headDao = db.pecahStockDao()
                    val existingHead = headDao.selectHeadById(dto.head.id)

                    // Skip records whose stored content already matches the incoming one
                    if (existingHead != null && isiPecahStockSama(existingHead, dto.head)) {
                        // The labelled return leaves only this record's block, so forEach
                        // continues with the next record.
                        return@dalamTransaksiTulis
                    }

                    if (existingHead == null) {
                        // Insert new, applying the stock triggers
                        val headEntity = dto.head.toEntity().copy(
                            rowVersion = System.currentTimeMillis(),
                            isSynced = RegistryService.isSyncedMasukHost(email)
                        )
                        val detailsEntities = dto.details.map { it.toEntity() }

                        upsertPecahStockWithTriggers(
                            headEntity,
                            detailsEntities,
                            db.pecahStockDao(),
                            db.stockDao(),
                            db.barangDao()
                        )

                    } else {
                        // Update existing head, then replace its details
                        val headEntity = dto.head.toEntity().copy(
                            rowVersion = System.currentTimeMillis(),
                            isSynced = RegistryService.isSyncedMasukHost(email)
                        )
                        // The update path calls the DAO directly, so none of the trigger logic in
                        // upsertPecahStockWithTriggers runs for existing heads.
                        db.pecahStockDao().upsertHead(headEntity)

                        val detailDao = db.pecahStockDao()
                        detailDao.upsertDetails(dto.details.map { it.toEntity() })
                    }
                }
            }

            post.call.response.status(HttpStatusCode.OK)
            post.call.respond(mapOf("status" to "success"))
        } catch (e: Exception) {
            // This catches failures from receive and from every DAO call, and returns the
            // exception message with status 500.
            e.printStackTrace()
            post.call.response.status(HttpStatusCode.InternalServerError)
            post.call.respond("Error saving PecahStock Batch: ${e.message}")
        }
    }
}
