/*
 * Saves a batch of hutang entries for the tenant named by the email path parameter. The body is
 * read as a list of HutangTransactionDto and converted to entities. sisaOtoritatifBeli runs for
 * the referenced beliId values both before and after applyHutangInsertWithTriggers.
 * saldoOtoritatifSupplier then runs once per distinct supplier. Any exception in that sequence
 * becomes a 500 carrying the exception message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.applyHutangInsertWithTriggers
import snr.keikopos.models.HutangTransactionDto
import snr.keikopos.models.toEntity

// --- ROUTE: SAVE HUTANG BATCH ---

internal class RoutesInstallRoutesClosure8x3x78x3(
    private val registryService: RegistryService,
    private val sisaAwalStore: SisaAwalStore
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing email parameter throws here, outside the try block, so it never reaches
            // the 500 handler.
            val email = call.parameters["email"]!!
            // An unknown tenant ends the request with 404 before the body is read.
            val db = registryService.getTenantDb(email)
                ?: return call.respond(HttpStatusCode.NotFound)

            try {
                val dtoList = call.receive<List<HutangTransactionDto>>()
                val coreList = dtoList.map { dto -> dto.entry.toEntity() }
                // Recompute the authoritative remaining balance for every purchase invoice referenced by the batch.
                noFakturDari(coreList) { it.beliId }.forEach { sisaOtoritatifBeli(db, sisaAwalStore, email, it) }
                // currentTimeMillis is read per entry, so rowVersion values may differ within one
                // batch, while isSynced is the same for every entry.
                val protectedList = dtoList.map { dto ->
                    dto.entry.toEntity().copy(
                        rowVersion = System.currentTimeMillis(),
                        isSynced = RegistryService.isSyncedMasukHost(email)
                    )
                }
                applyHutangInsertWithTriggers(protectedList, db.hutangDao(), db.supplierDao(), db.beliDao(), false)
                noFakturDari(coreList) { it.beliId }.forEach { sisaOtoritatifBeli(db, sisaAwalStore, email, it) }
                // Refresh the authoritative balance of each supplier touched by the batch.
                val masukSuppliers = coreList.mapNotNull { it.supplier }.distinct()
                // Entries with a null supplier are skipped, and distinct makes each supplier run
                // only once.
                masukSuppliers.forEach { saldoOtoritatifSupplier(db, sisaAwalStore, email, it) }
                call.response.status(HttpStatusCode.OK)
                call.respond(mapOf("status" to "success"))
            } catch (e: Exception) {
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving Hutang Batch: ${e.message}")
            }
        }
    }
}
