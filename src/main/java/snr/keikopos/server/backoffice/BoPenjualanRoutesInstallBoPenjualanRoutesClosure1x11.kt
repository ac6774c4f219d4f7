/*
 * Records a cashier's abandoned cart for the tenant shop identified by the request's email, as a
 * void record rather than a sale. The handler checks the email, resolves the tenant database, then
 * reads and decodes the JSON body. Only after all three succeed does it write inside a write
 * transaction and reply. Each failed check responds with a failure message and returns early, so
 * nothing is written.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.JualVoidEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Handler pencatatan pembatalan keranjang (abandon): disimpan sebagai [JualVoidEntity]
 * dengan id berawalan `AB-` dan penanda "ABANDON", bukan sebagai transaksi penjualan.
 */
internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x11(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // A blank email is rejected before any tenant lookup happens.
            val email = emailDariCall(this); if (email.isBlank()) { respondGagal(this, "email wajib diisi"); return }
            // An unknown tenant gets status 404 plus a failure body, and the handler ends there.
            val db = registryService.tenant(email) ?: run { call.response.status(HttpStatusCode.NotFound); call.respond(BoPenjualanAksiResponse(false, "Database toko tidak ditemukan")); return }
            // Body kosong atau tidak bisa dibaca/diurai dianggap tidak ada
            val req = try {
                // A blank body becomes null, just like a read or decode exception, so both end in
                // the same "Payload tidak lengkap" reply.
                val teks = call.receiveText()
                if (teks.isBlank()) null else boJson.decodeFromString(BoPenjualanAbandonRequest.serializer(), teks)
            } catch (e: Exception) {
                null
            } ?: run { respondGagal(this, "Payload tidak lengkap"); return }
            dalamTransaksiTulis(db) {
                // The reason falls back in order: reason, then voidReason, then the fixed default
                // text. For example, blank reason with voidReason "x" stores "x".
                db.jualVoidDao().upsert(JualVoidEntity(
                    "AB-${System.currentTimeMillis()}",
                    "ABANDON",
                    "",
                    boSekarang(),
                    req.total,
                    req.totalItem,
                    customer = null,
                    namaCustomer = req.namaCustomer,
                    userId = null,
                    userIdVoid = req.userIdVoid,
                    voidReason = req.reason.ifBlank { req.voidReason.ifBlank { "Keranjang dibatalkan kasir" } },
                    voidAt = boSekarang(),
                    itemsSummary = req.itemsSummary,
                    isSynced = RegistryService.isSyncedMasukHost(email),
                    updatedAt = System.currentTimeMillis()
                ))
            }
            // Success is reported only after the transaction block returns without throwing.
            call.respond(BoPenjualanAksiResponse(true, "Pembatalan dicatat"))
        }
    }
}
