/*
 * A Ktor route handler, held as a suspending function object over a RegistryService, that finds
 * the tenant database from the email parameter, locates the sale, soft-deletes its head and live
 * details, and then hands those details to the stock-revert routine.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.revertStockForJualVoid

/**
 * Voids a sale: marks its head and live details as voided/deleted, then
 * reverts the stock taken by those details.
 */
internal class RoutesInstallRoutesClosure8x3x56x7(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        // The `!!` throws if either path parameter is absent.
        val email = context.call.parameters["email"]!!
        val id = context.call.parameters["id"]!!
        val db = registryService.getTenantDb(email)
            ?: run {
                context.call.respond(HttpStatusCode.NotFound)
                return
            }
        // The id is tried first as a transaction number, then as a head id.
        val head = db.jualDao().selectHeadByNoTrx(id) ?: db.jualDao().selectHeadById(id)
        if (head == null) {
            context.call.response.status(HttpStatusCode.NotFound)
            context.call.respond("Jual head tidak ditemukan: $id")
            return
        }
        // Already-deleted details are dropped here, so they are neither re-marked nor reverted
        // again.
        val detailHidup = db.jualDao().selectDetailsByNoTrx(head.noTrx).filter { it.isDeleted == 0 }
        val isSyncedHost = RegistryService.isSyncedMasukHost(email)
        // The row version always rises: with an old value of 5000 and a clock of 4000, it becomes
        // 5001.
        db.jualDao().upsertHead(
            head.copy(
                rowVersion = maxOf(System.currentTimeMillis(), head.rowVersion + 1),
                isDeleted = 1,
                isSynced = isSyncedHost,
            ),
        )
        if (detailHidup.isNotEmpty()) {
            val now = System.currentTimeMillis()
            db.jualDao().upsertDetails(
                detailHidup.map { d ->
                    d.copy(
                        rowVersion = maxOf(now, d.rowVersion + 1),
                        isDeleted = 1,
                        isSynced = isSyncedHost,
                    )
                },
            )
            // The revert runs only when live details existed, and after both upserts.
            revertStockForJualVoid(detailHidup, db.stockDao())
        }
        context.call.response.status(HttpStatusCode.OK)
        context.call.respond(mapOf("status" to "success"))
    }
}
