/*
 * Restores a soft-deleted Beli transaction in one tenant's database. It finds the tenant by the
 * email parameter and loads the head by noTrx, answering 404 if either is missing. It then clears
 * the head's tombstone and revives the detail lines deleted along with it, putting their stock
 * back.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.applyStockForBeliUndelete
import kotlin.math.max

class RoutesInstallRoutesClosure8x3x64x8(private val registryService: RegistryService) :
    suspend (RoutingContext) -> Unit {

    override suspend operator fun invoke(routing: RoutingContext) {
        val email = routing.call.parameters["email"]!!
        val noTrx = routing.call.parameters["noTrx"]!!
        val db = registryService.getTenantDb(email)
        if (db == null) {
            routing.call.respond(HttpStatusCode.NotFound)
            return
        }

        val head = db.beliDao().selectHeadByNoTrx(noTrx)
        if (head == null) {
            routing.call.respond(HttpStatusCode.NotFound, "Beli head not found: $noTrx")
            return
        }

        // A head that is not deleted gets success with no writes, so repeating the request changes
        // nothing.
        if (head.isDeleted != 1) {
            routing.call.respond(HttpStatusCode.OK, mapOf("status" to "success"))
            return
        }

        // Bump the row version so the change always wins over older copies
        db.beliDao().upsertHead(
            head.copy(
                rowVersion = max(System.currentTimeMillis(), head.rowVersion + 1L),
                isDeleted = 0,
                isSynced = RegistryService.isSyncedMasukHost(email)
            )
        )

        // Lines tombstoned with the head (not before it, by an edit) come back, and their stock goes in again
        val detailsToRestore = db.beliDao().selectDetailsByNoTrx(noTrx).filter { it.isDeleted == 1 && it.rowVersion >= head.rowVersion }
        // The filter compares against `head` from before the upsert, so its old version applies:
        // with the head at 500, a line tombstoned at 400 stays deleted.
        if (detailsToRestore.isNotEmpty()) {
            val now = System.currentTimeMillis()
            db.beliDao().upsertDetails(detailsToRestore.map {
                // The max keeps versions rising even when the clock is behind: a rowVersion of
                // 2000 with now at 1500 becomes 2001.
                it.copy(rowVersion = max(now, it.rowVersion + 1L), isDeleted = 0, isSynced = RegistryService.isSyncedMasukHost(email))
            })
            // Stock is applied only for the restored lines.
            applyStockForBeliUndelete(detailsToRestore, db.stockDao())
        }

        routing.call.respond(HttpStatusCode.OK, mapOf("status" to "success"))
    }
}
