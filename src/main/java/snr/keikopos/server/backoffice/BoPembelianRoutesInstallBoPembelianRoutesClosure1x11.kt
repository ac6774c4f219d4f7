/*
 * Handles a Ktor route that deletes a user's purchase drafts. It resolves the tenant database from
 * the caller's email, reads a JSON body for userId, and deletes the matching "PEMBELIAN" temp
 * rows. Each failed check replies and returns early.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Hapus draft pembelian dari TempTransaksi (per user).
 * Menghapus baris draft; bukan soft-delete transaksi pos.
 */
internal class BoPembelianRoutesInstallBoPembelianRoutesClosure1x11(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailPbDariCall(call)
            if (email.isBlank()) return gagalPb("email wajib diisi")
            // A missing store database gets a 404 response instead of the gagalPb reply.
            val db = tenant(registryService, email) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan")); return
            }

            // Body kosong atau tidak valid dianggap tidak ada
            val req = try {
                val teks = call.receiveText()
                if (teks.isBlank()) null else boPbJson.decodeFromString<BoPembelianTempHapusRequest>(teks)
            } catch (e: Exception) {
                // Read or decode errors become null, so the client gets the incomplete-payload
                // reply rather than an exception.
                null
            } ?: return gagalPb("Payload tidak lengkap")
            if (req.userId.isBlank()) return gagalPb("userId wajib diisi")

            // Rows are chosen only by type and body userId; the email only selects the database.
            db.tempTransaksiDao().deleteByJenisAndUser("PEMBELIAN", req.userId)
            call.respond(BoAksiResponse(true, "Draft dihapus"))
        }
    }
}
