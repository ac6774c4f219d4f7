/*
 * Soft-deletes one piutang row for the tenant named by the email path parameter, and replies 404
 * when the tenant database or the row is missing. The row is first marked deleted through upsert.
 * The remaining balance of each linked sale is recomputed after that, and the customer balance
 * last, so both calculations see the row as deleted.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure8x3x79x4(
    private val registryService: RegistryService,
    private val sisaAwalStore: SisaAwalStore,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
            val call = context.call
            // The !! throws when the parameter is absent, and that happens before the try, so this
            // handler sends no error body for it.
            val targetEmail = call.parameters["email"]!!
            val id = call.parameters["id"]!!
            val db = registryService.getTenantDb(targetEmail)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            try {
                val existing = db.piutangDao().selectById(id)
                if (existing == null) {
                    call.respond(HttpStatusCode.NotFound)
                    return
                }
                // Baris yang sudah deleted tidak di-upsert lagi, tapi saldo customer tetap dihitung ulang.
                if (existing.isDeleted != 1) {
                    db.piutangDao().upsert(
                        existing.copy(
                            updatedAt = System.currentTimeMillis(),
                            isDeleted = 1,
                            synced = RegistryService.isSyncedMasukHost(targetEmail),
                        )
                    )

                    // Delete dulu, baru hitung ulang pembayaran dengan baris ini sudah ditandai deleted.
                    for (noFaktur in noFakturDari(listOf(existing)) { it.jualId }) {
                        sisaOtoritatifJual(db, sisaAwalStore, targetEmail, noFaktur)
                    }
                }
                // This runs even when the row was already deleted, so repeating the request still
                // refreshes the customer balance.
                existing.customer?.let { saldoOtoritatifCustomer(db, sisaAwalStore, targetEmail, it) }

                call.response.status(HttpStatusCode.OK)
                call.respond(mapOf("status" to "success"))
            } catch (e: Exception) {
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error deleting Piutang: ${e.message}")
            }
    }
}
