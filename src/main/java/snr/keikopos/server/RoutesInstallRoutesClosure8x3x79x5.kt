/*
 * Restores a soft-deleted piutang record in the database of the tenant named by the email path
 * parameter, then recomputes the linked invoice remainders and the customer balance. Control runs
 * from tenant lookup to record lookup, a conditional upsert, the recomputations, and finally the
 * response.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Pulihkan piutang yang di-soft-delete (isDeleted=1 → 0). Bump updatedAt + synced,
 * lalu hitung ulang sisa faktur dan saldo customer.
 */
internal class RoutesInstallRoutesClosure8x3x79x5(
    private val registryService: RegistryService,
    private val sisaAwalStore: SisaAwalStore
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // The !! throws when a parameter is missing, and this happens before the try, so the
            // catch below never handles it.
            val email = call.parameters["email"]!!
            val id = call.parameters["id"]!!
            // An unknown tenant gets 404 before any database work.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            try {
                val ada = db.piutangDao().selectById(id)
                    ?: return call.respond(HttpStatusCode.NotFound)
                // Only a deleted record is rewritten; an active one skips the upsert and the
                // invoice recomputation but still gets the customer recomputation and a success
                // response.
                if (ada.isDeleted != 0) {
                    db.piutangDao().upsert(
                        ada.copy(
                            updatedAt = System.currentTimeMillis(),
                            isDeleted = 0,
                            synced = RegistryService.isSyncedMasukHost(email)
                        )
                    )
                    // The jual ids from the record are recomputed only after the upsert has run.
                    noFakturDari(listOf(ada)) { it.jualId }.forEach { jualId ->
                        sisaOtoritatifJual(db, sisaAwalStore, email, jualId)
                    }
                }
                // A null customer skips the balance recomputation.
                ada.customer?.let { saldoOtoritatifCustomer(db, sisaAwalStore, email, it) }
                call.response.status(HttpStatusCode.OK)
                call.respond(mapOf("status" to "success"))
            } catch (e: Exception) {
                // Any failure after the upsert leaves the restored record in place and still
                // answers 500.
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error undeleting Piutang: ${e.message}")
            }
        }
    }
}
