/*
 * Saves a back-office location record into the tenant database found by the form's email. It
 * rejects a missing tenant (404), a blank code (400) or a code already used by another live
 * location (409), each with a failure message, and otherwise upserts the record and replies with
 * success.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.server.RegistryService

internal class BoPendukungRoutesInstallBoPendukungRoutesClosure1x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val req = call.receive<BoLokasiForm>()
        val email = req.email.trim()
        val db = registryService.installBoPendukungRoutesTenant(email) ?: run {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val kode = req.kode.trim()
        if (kode.isEmpty()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(BoAksiResponse(false, "Kode lokasi wajib diisi"))
            return
        }
        // A clash is a live row with the same code, ignoring case, and a different id; a missing
        // form id compares as empty, so any match counts.
        val bentrok = db.lokasiDao().selectAllList()
            .firstOrNull { it.isDeleted == 0 && it.kode.equals(kode, ignoreCase = true) && it.id != req.id.orEmpty() }
        if (bentrok != null) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(BoAksiResponse(false, "Kode lokasi '$kode' sudah dipakai"))
            return
        }
        // A blank or missing id falls back to the code, e.g. code "GD1" saves under id "GD1".
        val id = req.id?.takeIf { it.isNotBlank() } ?: kode
        val lama = db.lokasiDao().selectById(id)
        val now = System.currentTimeMillis()
        val lokasiDao = db.lokasiDao()
        // If the old version is 5000 and the clock reads 4000, the new version is 5001.
        lokasiDao.upsert(
            LokasiEntity(
                id,
                kode,
                req.nama?.trim()?.ifEmpty { null },
                // Monoton: selalu lebih besar dari versi lama.
                maxOf(now, (lama?.rowVersion ?: 0L) + 1),
                0,
                1,
            ),
        )
        call.respond(BoAksiResponse(true, "Lokasi '$kode' tersimpan"))
    }
}
