/*
 * Records a customer payment from a back-office request. It parses and validates the body, finds
 * the tenant database from the email, and passes the validated values to dalamTransaksiTulis. On
 * success it reconciles that customer's balance and replies with the new entry's id and number.
 * Every failure replies with a false BoHpSimpanResponse and a message.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.RekonsiliasiSaldoPihak
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

internal class BoHpSimpanPostHandler(private val registryService: RegistryService) {

    suspend fun handle(context: RoutingContext) {
        val call = context.call
        val req = bodyHp<BoHpSimpanRequest>(
            call, parser = { boHpJson.decodeFromString<BoHpSimpanRequest>(it) }
        )
        if (req == null) {
            call.respond(
                HttpStatusCode.BadRequest,
                BoHpSimpanResponse(false, "Payload simpan tidak lengkap")
            )
            return
        }
        val email = emailHp(call, req.email)
        if (email.isBlank()) {
            gagal(context, "email wajib diisi")
            return
        }
        val customer = req.customer?.trim() ?: ""
        if (customer.isEmpty()) {
            gagal(context, "Pilih Customer terlebih dahulu")
            return
        }
        // Negative amounts are clamped to zero. The 0.005 tolerance treats tiny amounts as zero,
        // so bayar 0.004 with pph23 0 is rejected.
        val bayar = req.bayar.coerceAtLeast(0.0)
        val pph23 = req.pph23.coerceAtLeast(0.0)
        if (bayar <= 0.005 && pph23 <= 0.005) {
            gagal(context, "Nominal bayar (atau PPh 23) harus lebih besar dari 0")
            return
        }
        val tunai = req.tunai.coerceAtLeast(0.0)
        val nonTunai = req.nonTunai.coerceAtLeast(0.0)
        // Non-cash may exceed bayar only within 0.005: with bayar 100, nonTunai 100.004 passes.
        // tunai is not checked against bayar.
        if (nonTunai > bayar + 0.005) {
            gagal(context, "Nominal non-tunai tidak boleh lebih besar dari total bayar")
            return
        }
        val db = tenant(registryService, email)
        if (db == null) {
            gagal(context, "Database toko tidak ditemukan", HttpStatusCode.NotFound)
            return
        }
        // Prefer the sale id; fall back to the invoice number when it is missing or blank.
        val fakturNoTrx = req.jualId?.trim()?.takeIf { it.isNotEmpty() } ?: req.noFaktur?.trim()?.takeIf { it.isNotEmpty() }
        val (entity, gagalSimpan) = dalamTransaksiTulis(
            db,
            BoHutangPiutangRoutesInstallBoHutangPiutangRoutesResultClosure1x1x4x1(fakturNoTrx, db, bayar, pph23, req, customer, tunai, nonTunai, email)
        )
        // A null entity or a non-null error both count as failure, and the returned error text is
        // preferred.
        if (entity == null || gagalSimpan != null) {
            gagal(context, gagalSimpan ?: "Gagal menyimpan pelunasan")
            return
        }
        // Reconciliation runs only after dalamTransaksiTulis has returned successfully.
        RekonsiliasiSaldoPihak.pelanggan(db.customerDao(), db.jualDao(), customer)
        call.respond(BoHpSimpanResponse(true, "Pembayaran ${entity.noTrx} tersimpan", entity.id, entity.noTrx))
    }

    /**
     * Failures default to 400; only the missing-database case passes 404.
     */
    private suspend fun gagal(
        context: RoutingContext,
        message: String,
        status: HttpStatusCode = HttpStatusCode.BadRequest
    ) = context.call.respond(status, BoHpSimpanResponse(false, message))
}
