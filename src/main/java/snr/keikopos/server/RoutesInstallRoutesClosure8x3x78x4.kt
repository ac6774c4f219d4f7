/*
 * Handles a route that soft-deletes one hutang record in the tenant database chosen by the email
 * path parameter. A missing tenant or record gets 404. Otherwise the record is marked deleted, the
 * sisa of each Pembelian in its beliId is recomputed, and the supplier saldo is recomputed. Any
 * exception gets 500 with its message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class RoutesInstallRoutesClosure8x3x78x4(
    private val registryService: RegistryService,
    private val sisaAwalStore: SisaAwalStore
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // Both path parameters are required, and a missing one throws here, outside the try,
            // so it never gets the 500 reply below.
            val email = call.parameters["email"]!!
            val id = call.parameters["id"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            try {
                val existing = db.hutangDao().selectById(id)
                if (existing == null) {
                    call.respond(HttpStatusCode.NotFound)
                    return
                }

                // Hutang yang sudah terhapus (isDeleted==1) tidak di-soft-delete ulang
                // dan sisa Pembelian-nya tidak dihitung ulang.
                if (existing.isDeleted != 1) {
                    // The same row is written back with isDeleted set to 1 and rowVersion set to
                    // the current epoch milliseconds.
                    db.hutangDao().upsert(
                        existing.copy(
                            rowVersion = System.currentTimeMillis(),
                            isDeleted = 1,
                            isSynced = RegistryService.isSyncedMasukHost(email)
                        )
                    )

                    // Hitung ulang sisa Pembelian acuan hutang lewat [sisaOtoritatifBeli].
                    val beliIdAffected = noFakturDari(listOf(existing)) { it.beliId }
                    for (id in beliIdAffected) {
                        sisaOtoritatifBeli(db, sisaAwalStore, email, id)
                    }
                }

                // Hitung ulang saldo supplier bila hutang punya supplier.
                existing.supplier?.let { saldoOtoritatifSupplier(db, sisaAwalStore, email, it) }

                // This point is also reached for a record that was already deleted, so repeating
                // the delete still returns 200 with success.
                call.response.status(HttpStatusCode.OK)
                call.respond(mapOf("status" to "success"))
            } catch (e: Exception) {
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error deleting Hutang: ${e.message}")
            }
        }
    }
}
