/*
 * Undeletes a sale for the tenant database found by the email path parameter, located by its
 * transaction number. The head's tombstone is cleared first, and then only the detail rows whose
 * rowVersion is at least the head's old rowVersion are restored and have their stock re-applied.
 * Head and details get the same sync flag and versions bumped past the current time.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.applyStockForJualUndelete

// Restores a deleted sale head and the details tombstoned with it, then re-applies their stock.
internal class RoutesInstallRoutesClosure8x3x56x8(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routing: RoutingContext) {
        val email = routing.call.parameters["email"]!!
        val noTrx = routing.call.parameters["noTrx"]!!
        val db = registryService.getTenantDb(email)
        if (db == null) {
            routing.call.respond(HttpStatusCode.NotFound)
            return
        }

        val head = db.jualDao().selectHeadByNoTrx(noTrx)
        if (head == null) {
            routing.call.response.status(HttpStatusCode.NotFound)
            routing.call.respond("Jual head not found: $noTrx")
            return
        }

        // A head that is not deleted still gets a success response, so repeating the call changes
        // nothing.
        if (head.isDeleted != 1) {
            routing.call.response.status(HttpStatusCode.OK)
            routing.call.respond(mapOf("status" to "success"))
            return
        }

        // Read once so the head and every restored detail carry the same sync flag.
        val markAsSynced = RegistryService.isSyncedMasukHost(email)
        // The version always increases even if the clock lags: with an old rowVersion of 5000 and
        // a current time of 4000, the new version is 5001.
        db.jualDao().upsertHead(
            head.copy(
                rowVersion = maxOf(System.currentTimeMillis(), head.rowVersion + 1),
                isDeleted = 0,
                isSynced = markAsSynced
            )
        )

        // Lines removed by an earlier edit were tombstoned before the head and stay out
        val detailsToRestore = db.jualDao().selectDetailsByNoTrxTermasukTombstone(noTrx)
            .filter { it.isDeleted == 1 && it.rowVersion >= head.rowVersion }
        if (detailsToRestore.isNotEmpty()) {
            // One timestamp is taken for the whole batch, so details with older versions all share
            // it.
            val now = System.currentTimeMillis()
            db.jualDao().upsertDetails(
                detailsToRestore.map {
                    it.copy(
                        rowVersion = maxOf(now, it.rowVersion + 1),
                        isDeleted = 0,
                        isSynced = markAsSynced
                    )
                }
            )
            // Receives the rows as they were read, before the copies cleared their deleted flags.
            applyStockForJualUndelete(detailsToRestore, db.stockDao())
        }

        routing.call.response.status(HttpStatusCode.OK)
        routing.call.respond(mapOf("status" to "success"))
    }
}
