/*
 * Handles a back-office request to delete a receivable payment record. It checks the email and id,
 * finds the store database for that email and loads the record. It then runs a write-transaction
 * step built from the email, the record and a new row version, and afterwards recalculates the
 * customer's balance.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.RekonsiliasiSaldoPihak
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/** Hapus penerimaan piutang via Backend Office. */
internal class BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x1x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // A null result from bodyHp falls back to a default BoHpAksiRequest instead of failing
        // here.
        val req = bodyHp(call) { boHpJson.decodeFromString<BoHpAksiRequest>(it) } ?: BoHpAksiRequest()
        val email = emailHp(call, req.email)
        val idPiutang = req.id.trim()
        if (email.isBlank() || idPiutang.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(BoAksiResponse(false, "email dan id wajib diisi"))
            return
        }
        val db = tenant(registryService, email) ?: run {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val entity = db.piutangDao().selectById(idPiutang) ?: run {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Penerimaan tidak ditemukan"))
            return
        }
        // A record already marked deleted gets a 200 success reply with no write, so repeating the
        // request is harmless.
        if (entity.isDeleted == 1) {
            call.respond(BoAksiResponse(true, "Penerimaan sudah dalam status terhapus"))
            return
        }

        // Versi baris baru harus selalu lebih besar dari versi yang tersimpan.
        val now = maxOf(System.currentTimeMillis(), entity.rowVersion + 1L)
        // For example, a stored rowVersion of 5000 with a clock of 4000 gives now = 5001.
        dalamTransaksiTulis(db, BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x1x5x1(email, entity, now, db))
        // This runs only after dalamTransaksiTulis returns, and passes an empty string when the
        // record has no customer.
        RekonsiliasiSaldoPihak.pelanggan(db.customerDao(), db.jualDao(), entity.customer ?: "")

        call.respond(BoAksiResponse(true, "Penerimaan ${entity.noTrx} dihapus"))
    }
}
