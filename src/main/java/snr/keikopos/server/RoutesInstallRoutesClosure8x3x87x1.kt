/*
 * Saves one pushed Akun record into the tenant database chosen by the email path parameter. It
 * decodes the body, passes the entity through a batch check keyed on kodeAkun that splits it into
 * accepted and rejected rows, then upserts each accepted row and reports both outcomes. Any
 * failure after the tenant lookup becomes a 500 with the message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.BarisBerkunci
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.models.AkunModel
import snr.keikopos.models.toEntity

/** Terima data Akun (push sync) dan simpan ke database tenant milik email pada path */
internal class RoutesInstallRoutesClosure8x3x87x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // Sits outside the try, so a missing parameter throws past the 500 handler below.
        val email = call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
        // An unknown tenant gets 404 before the body is read.
        if (db == null) { call.respond(HttpStatusCode.NotFound); return }
        try {
            val model = call.receive<AkunModel>()
            val entity = model.toEntity()
            val hasil = db.siapkanEntitiesAmanDenganLaporan(
                "Akun",
                listOf(entity),
                { it: AkunEntity -> listOf("kodeAkun" to it.kodeAkun) },
                { it: AkunEntity -> it.kodeAkun },
                // Pakai id dari baris yang sudah terkunci di server
                { e: AkunEntity, t: BarisBerkunci -> e.copy(serverId = t.id) },
                { it: AkunEntity -> it.rowVersion }
            )
            // One timestamp is shared, so every accepted row in this push gets the same
            // rowVersion.
            val sekarang = System.currentTimeMillis()
            hasil.diterima.forEach { entitas ->
                db.akunDao().upsert(entitas.copy(isSynced = RegistryService.isSyncedMasukHost(email), rowVersion = sekarang))
            }
            call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
        } catch (e: Exception) {
            e.printStackTrace()
            // Status is set first so the text body below goes out as 500.
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error saving Akun: ${e.message}")
        }
    }
}
