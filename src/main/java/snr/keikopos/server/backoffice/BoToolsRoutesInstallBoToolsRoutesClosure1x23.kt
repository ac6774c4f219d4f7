/*
 * Handles a request to reset a store's transaction and stock data, reached only after a typed
 * confirmation. The request body is read first, then the confirmation is checked and the store's
 * database is looked up by the trimmed email. A backup is attempted, the reset runs, and the
 * counts are reported in one message.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.io.File
import snr.keikopos.db.maintenance.backupDatabaseFile
import snr.keikopos.db.maintenance.resetTransaksiData
import snr.keikopos.server.RegistryService

/**
 * Reset transaksi & stok. Konfirmasi harus "RESET" — guard di handler.
 */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x23(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(post: RoutingContext) {
        val req = post.call.receive<BoBahayaRequest>()
        // The input is trimmed and uppercased, so " reset " passes; anything else returns 400
        // before any database work.
        if (req.konfirmasi.trim().uppercase() != "RESET") {
            post.call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Ketik RESET untuk konfirmasi"))
            return
        }
        val db = tenant(registryService, req.email.trim())
        if (db == null) {
            post.call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        // Cadangan dulu; jika cadangan gagal, reset tetap dijalankan tanpa cadangan
        val backup = post.runCatching { backupDatabaseFile(db) }.getOrNull()
        val hasil = resetTransaksiData(db, System.currentTimeMillis())
        val pesan = buildString {
            append("Reset transaksi: ").append(hasil.barisDitandai).append(" baris ditandai hapus dari ").append(hasil.tabelDiproses).append(" tabel")
            if (hasil.gagal.isNotEmpty()) append("; ").append(hasil.gagal.size).append(" tabel gagal")
            if (hasil.stokDinolkan) append("; stok dinolkan")
            // Only the backup file's name is shown, so a path "/data/toko.db" becomes "toko.db".
            if (!backup.isNullOrBlank()) append("; cadangan: ").append(File(backup).name)
        }
        // The success flag is true only if no table failed; the HTTP status stays the default even
        // when some tables fail.
        post.call.respond(BoAksiResponse(hasil.gagal.isEmpty(), pesan))
    }
}
