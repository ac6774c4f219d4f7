/*
 * Creates or updates a table record in the tenant database found by the form's email. The class
 * adapts the handler to a route callback, and the handler validates the form, checks the number is
 * unique, upserts the row and replies with a flag and a message.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.server.RegistryService

internal class BoPendukungRoutesInstallBoPendukungRoutesClosure1x5(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) = context.simpanMeja(registryService)
}

private suspend fun RoutingContext.simpanMeja(registryService: RegistryService) {
    val req     = call.receive<BoMejaForm>()
    // An unknown tenant gives 404 before any other field is checked.
    val db      = registryService.tenant(req.email.trim())
        ?: return call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
    val nomor   = req.nomor.trim()
    if (nomor.isEmpty()) return call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Nomor meja wajib diisi"))

    val mejaDao = db.mejaDao()
    val sama    = mejaDao.selectByNomor(nomor)
    // The table's own row may keep its number, but with no request id any existing match is a
    // conflict.
    if (sama != null && sama.id != (req.id ?: "")) {
        return call.respond(HttpStatusCode.Conflict, BoAksiResponse(false, "Nomor meja '$nomor' sudah dipakai"))
    }

    // The id comes from the matching row first, then from a non-blank request id, and otherwise is
    // a fresh UUID.
    val id      = sama?.id ?: req.id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
    val lama    = mejaDao.selectById(id)
    // For example, a stored version of 5000 with a clock reading of 4000 gives version 5001.
    val nowEpoch = System.currentTimeMillis()
    // Row version always moves forward, even if the clock is behind the stored version.
    val meja = MejaEntity(
        id, nomor, req.nama.trim(),
        req.kapasitas, req.lokasi.trim().ifEmpty { "INDOOR" },
        req.status.trim().ifEmpty { "KOSONG" },
        maxOf(nowEpoch, (lama?.rowVersion ?: 0L) + 1L),
        0, 1
    )
    mejaDao.upsert(meja)
    call.respond(BoAksiResponse(true, "Meja '$nomor' tersimpan"))
}
