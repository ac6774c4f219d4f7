/*
 * Handles a backoffice request to delete a debt payment for one store tenant. It reads the request
 * body, resolves the store database, loads the payment, writes the deletion inside a write
 * transaction, and then reconciles the supplier balance. Each failed step responds with an error
 * and returns early.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.RekonsiliasiSaldoPihak
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Hapus pembayaran hutang via backoffice.
 *
 * Soft-delete pembayaran + rekonsiliasi saldo hutang supplier.
 */
internal class BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x2x5(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call

        // An unreadable or missing body becomes an empty request, so it fails the blank check
        // below.
        val body = bodyHp(call) { boHpJson.decodeFromString(BoHpAksiRequest.serializer(), it) }
            ?: BoHpAksiRequest()

        val email = emailHp(call, body.email)
        val id = body.id.trim()

        if (email.isBlank() || id.isBlank()) {
            call.respond(
                HttpStatusCode.BadRequest,
                BoAksiResponse(false, "email dan id wajib diisi")
            )
            return
        }

        // Without a tenant database for this email the request ends with 404.
        val db = tenant(registryService, email) ?: run {
            call.respond(
                HttpStatusCode.NotFound,
                BoAksiResponse(false, "Database toko tidak ditemukan")
            )
            return
        }

        val pembayaran = db.hutangDao().selectById(id) ?: run {
            call.respond(
                HttpStatusCode.NotFound,
                BoAksiResponse(false, "Pembayaran tidak ditemukan")
            )
            return
        }

        // A repeated delete answers success without writing again.
        if (pembayaran.isDeleted == 1) {
            call.respond(BoAksiResponse(true, "Pembayaran sudah dalam status terhapus"))
            return
        }

        val now = System.currentTimeMillis()
        // The version stays strictly increasing even when the clock lags: rowVersion 5000 and now
        // 4000 give 5001.
        val newRow = maxOf(now, pembayaran.rowVersion + 1)

        // The reconciliation below runs after this transaction, outside it.
        db.dalamTransaksiTulis(
            BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x2x5x1(email, pembayaran, newRow, db)
        )

        // Rekonsiliasi saldo hutang supplier, lihat RekonsiliasiSaldoPihak.supplier.
        RekonsiliasiSaldoPihak.supplier(db.supplierDao(), db.beliDao(), pembayaran.supplier ?: "")

        call.respond(
            BoAksiResponse(true, "Pembayaran ${pembayaran.noTrx} dihapus")
        )
    }
}
