package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.versiBlok
import snr.keikopos.models.BeliTransactionDto

// Endpoint POST untuk menyimpan antrean Pembelian (Batch Sync).
// Setiap transaksi memesan blok versinya sendiri lalu ditulis dalam dalamTransaksiTulis
// masing-masing; setelah semua tersimpan, saldo supplier dihitung ulang secara otoritatif.
internal class RoutesInstallRoutesClosure8x3x64x6(
    private val registryService: RegistryService,
    private val sisaAwalStore: SisaAwalStore
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing email parameter throws here, outside the try block.
            val email = call.parameters["email"]!!
            // An unknown tenant gets 404 before the body is read.
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            try {
                val payload = call.receive<List<BeliTransactionDto>>()
                // Each transaction runs in its own write transaction, so a failure midway leaves
                // the earlier ones already saved and the error response goes back after partial
                // writes.
                payload.forEach { dto ->
                    // Jumlah versi yang dipesan untuk satu transaksi beserta detailnya.
                    val versiDasar = versiBlok(db, 1 + dto.details.size * 2 + 16)
                    dalamTransaksiTulis(
                        db,
                        RoutesInstallRoutesClosure8x3x64x6x1x1(dto, email, versiDasar, db, sisaAwalStore)
                    )
                }
                // Supplier balances are recomputed only after every transaction in the batch is
                // stored, so each balance covers the whole batch; a supplier repeated in the
                // payload is recomputed once per transaction.
                payload.forEach { saldoOtoritatifSupplier(db, sisaAwalStore, email, it.head.supplier) }
                call.response.status(HttpStatusCode.OK)
                call.respond(mapOf("status" to "success"))
            } catch (e: Exception) {
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving Beli Batch: ${e.message}")
            }
        }
    }
}
