/*
 * Saves a sales order sent from the back office into the store database found by the caller's
 * email. It checks the email, the tenant database and the JSON body first. It refuses to change an
 * order that is no longer OPEN or already has a transaction number. It then writes the header and
 * details in one write transaction. After saving, it checks each item's quantity against stock and
 * reports shortfalls as warnings without undoing the save.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/** Simpan Sales Order (SO) dari back office. */
class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x16(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email  = context.emailDariCall()
        if (email.isBlank()) {
            context.respondGagal("email wajib diisi")
            return
        }
        // A null result means no store database is linked to this email, which returns 404 instead
        // of the generic failure.
        val db = registryService.tenant(email)
        if (db == null) {
            context.call.response.status(HttpStatusCode.NotFound)
            context.call.respond(BoPenjualanAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }

        // Body kosong atau tidak valid dianggap tidak ada
        val request = try {
            val teks = context.call.receiveText()
            if (teks.isBlank()) null
            else boJson.decodeFromString(BoPenjualanSoSimpanRequest.serializer(), teks)
        } catch (e: Exception) {
            null
        }
        if (request == null) {
            context.respondGagal("Payload SO tidak lengkap")
            return
        }
        if (request.noOrder.isBlank()) {
            context.respondGagal("noOrder wajib diisi")
            return
        }
        if (request.items.isEmpty()) {
            context.respondGagal("Item SO kosong")
            return
        }

        val existing = db.jualOrderHeadDao().selectByNoOrder(request.noOrder)
        // An existing order can be overwritten only while its status is OPEN and noTrx is blank.
        // For example, status OPEN with noTrx already set still gets 409 Conflict.
        if (existing != null && (existing.status != "OPEN" || !existing.noTrx.isNullOrBlank())) {
            context.respondGagal("Sales Order sudah diproses menjadi faktur dan tidak dapat diubah", HttpStatusCode.Conflict)
            return
        }

        val stokWarnings = arrayListOf<String>()
        // The closure gets the existing row, or null for a new order, and returns the saved header
        // and details.
        val (head, details) = db.dalamTransaksiTulis(
            BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x16x1(db, request, existing)
        )
        // Cek stok (informatif) setelah tersimpan
        details.forEach { d ->
            val kode = d.kodeBarang ?: return@forEach
            // Detail rows without kodeBarang are skipped. Stock is read at the detail's location,
            // or "TK" if it has none. If that location has no stock row, the "TK" row is tried,
            // then 0.0.
            val loc = d.lokasi ?: "TK"
            val stok = db.stockDao().selectByKodeDanLokasi(kode, loc)?.stok
                ?: db.stockDao().selectByKodeDanLokasi(kode, "TK")?.stok
                ?: 0.0
            // If qty is 5 and stock is 3, a warning is added. The warning names the item by
            // namaBarang, or by kode when that is null.
            if (d.qty.nBo() > stok) {
                stokWarnings += "${d.namaBarang ?: kode}: butuh ${d.qty.nBo()}, stok $stok"
            }
        }
        // Once the write succeeds, ok is always true, even with stock warnings.
        context.call.respond(
            BoPenjualanSoSimpanResponse(
                ok            = true,
                noOrder       = head.noOrder,
                stokWarnings  = stokWarnings
            )
        )
    }
}
