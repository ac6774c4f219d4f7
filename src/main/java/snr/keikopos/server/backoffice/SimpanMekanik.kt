/*
 * Creates or edits a mechanic record in the back-office database of the shop found by the
 * submitted email. The route object passes each call to the handler, which reads the form, checks
 * the name, merges with any stored row and upserts it.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import kotlin.math.max
import snr.keikopos.db.entities.MekanikEntity
import snr.keikopos.server.RegistryService

internal class BoPendukungRoutesInstallBoPendukungRoutesClosure1x8(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        context.simpanMekanik(registryService)
    }
}

/**
 * Buat/edit mekanik. Tanpa `id` = buat baru; `id` lama = edit. `userId` dipertahankan
 * dari data lama, dan rowVersion baru selalu lebih besar dari yang lama.
 */
private suspend fun RoutingContext.simpanMekanik(registryService: RegistryService) {
    val req = call.receive<BoMekanikForm>()
    // The email is trimmed before the lookup, and an unknown shop ends with 404 before any
    // validation.
    val db = tenantBoOrNull(registryService, req.email.trim())
        ?: return call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
    val nama = req.nama.trim()
    if (nama.isEmpty()) {
        return call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Nama mekanik wajib diisi"))
    }
    // A missing or blank id creates a new record under a random UUID.
    val id = req.id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
    // The stored row, or null, supplies the userId to keep and the last rowVersion.
    val lama = db.mekanikDao().selectById(id)
    val now = System.currentTimeMillis()
    // rowVersion takes max(now, old + 1), so stored 5000 with clock 4000 gives 5001.
    db.mekanikDao().upsert(
        MekanikEntity(
            id = id,
            userId = lama?.userId,
            nama = nama,
            spesialisasi = req.spesialisasi?.trim()?.takeIf { it.isNotEmpty() },
            tarifPerJam = req.tarifPerJam,
            status = req.status.trim().ifEmpty { "AKTIF" },
            rowVersion = max(now, (lama?.rowVersion ?: 0L) + 1),
            0,
            1,
        ),
    )
    call.respond(BoAksiResponse(true, "Mekanik '$nama' tersimpan"))
}
