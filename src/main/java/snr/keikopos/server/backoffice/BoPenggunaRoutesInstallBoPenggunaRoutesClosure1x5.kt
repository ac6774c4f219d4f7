/*
 * Creates or updates an access level in the tenant database found from the submitted email: it
 * checks the level name, rejects a name held by another id, picks the id, then upserts while
 * keeping stored permissions when none are sent.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.server.RegistryService

/**
 * Tambah atau edit level akses toko.
 */
internal class BoPenggunaRoutesInstallBoPenggunaRoutesClosure1x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoAksesForm>()
            val db = tenant(registryService, req.email.trim()) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan")); return
            }
            val level = req.level.trim()
            if (level.isEmpty()) {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Level wajib diisi")); return
            }

            // Cegah dua level dengan nama sama pada id berbeda.
            val sama = db.hakAksesDao().getHakAksesByLevel(level)
            // A missing request id is compared as an empty string, so creating a level whose name
            // already exists is rejected.
            if (sama != null && sama.id != (req.id ?: "")) {
                call.respond(HttpStatusCode.Conflict, BoAksiResponse(false, "Level '$level' sudah dipakai"))
                return
            }

            // Past the conflict check, a match's id equals the request id; otherwise a non-blank
            // request id is used, else a fresh UUID.
            val id = sama?.id
                ?: req.id?.takeIf { it.isNotBlank() }
                ?: UUID.randomUUID().toString()

            val lama = db.hakAksesDao().selectById(id)
            // The row version is the larger of now and the stored version plus one, so it always
            // rises; a stored version equal to now gives now plus one.
            val now = System.currentTimeMillis()
            // Izin kosong mempertahankan izin yang sudah tersimpan.
            val entitas = HakAksesEntity(
                id,
                level,
                req.permissions?.takeIf { it.isNotEmpty() } ?: lama?.permissions,
                maxOf(now, (lama?.rowVersion ?: 0L) + 1L),
                0,
                1
            )
            db.hakAksesDao().upsert(entitas)
            call.respond(BoAksiResponse(true, "Level '$level' tersimpan"))
        }
    }
}
