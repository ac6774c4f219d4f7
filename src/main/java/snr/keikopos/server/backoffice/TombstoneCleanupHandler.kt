/*
 * Permanently deletes old tombstone rows from one tenant database. It reads a
 * BoPemeliharaanRequest, checks the confirmation word, looks up the tenant by email, and then
 * counts and deletes rows older than a clamped age. Each failed check returns an error
 * BoAksiResponse.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.hapusTombstoneLama
import snr.keikopos.db.maintenance.hitungTombstoneLama
import snr.keikopos.server.RegistryService

/**
 * Bersihkan tombstone lama (> umurHari) dari DB tenant. Destruktif → wajib konfirmasi "HAPUS".
 */
internal suspend fun RoutingContext.handleTombstoneCleanup(registryService: RegistryService) {
    val req = call.receive<BoPemeliharaanRequest>()
    // Trimmed and uppercased, so " hapus " is also accepted.
    if (req.konfirmasi.trim().uppercase() != "HAPUS") {
        call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Ketik HAPUS untuk konfirmasi"))
        return
    }
    val db = tenant(registryService, req.email.trim())
    if (db == null) {
        call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
        return
    }
    // Clamping turns 0 into 1 and 5000 into 3650.
    val umur = req.umurHari.coerceIn(1, 3650)
    // Both calls return maps, and their values are summed into one total each.
    val dihitung = db.hitungTombstoneLama(umur).values.sum()
    val dihapus = db.hapusTombstoneLama(umur).values.sum()
    call.respond(
        BoAksiResponse(
            true,
            "Tombstone > $umur hari dibersihkan: $dihitung baris diperiksa, $dihapus dihapus permanen",
        ),
    )
}
