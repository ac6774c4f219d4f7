/*
 * Creates or edits a back-office cash-in record. It reads a BoKasForm, finds the store's database
 * by email through tenant, validates the form, then upserts a KasMasukEntity. An edited record
 * keeps its id, transaction number, user and location, while a new one gets a random UUID and a
 * fresh "KM" number. Every failed check sets a status and returns before anything is written.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.entities.KasMasukEntity
import snr.keikopos.server.RegistryService

/**
 * Implements the suspend (RoutingContext) -> Unit function type, so an instance can be used
 * directly as a route handler.
 */
internal class BoKasRoutesInstallBoKasRoutesClosure1x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val req = context.call.receive<BoKasForm>()
        val db = tenant(registryService, req.email)
        if (db == null) {
            context.call.response.status(HttpStatusCode.NotFound)
            context.call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        // The store lookup runs first, so an unknown email gets 404 even when the form is also
        // invalid.
        if (req.tanggal.isBlank() || req.nominal <= 0) {
            context.call.response.status(HttpStatusCode.BadRequest)
            context.call.respond(
                BoAksiResponse(false, "Tanggal dan nominal (> 0) wajib diisi")
            )
            return
        }
        val lama = req.id?.takeIf { it.isNotBlank() }?.let { db.kasMasukDao().selectById(it) }
        // A null or blank id means insert, but a non-blank id that matches no row gets 404 instead
        // of creating a record.
        if (req.id?.isNotBlank() == true && lama == null) {
            context.call.response.status(HttpStatusCode.NotFound)
            context.call.respond(BoAksiResponse(false, "Kas masuk tidak ditemukan"))
            return
        }
        val sekarang = System.currentTimeMillis()
        // Only new records ask the DAO for the highest existing "KM" number.
        val noTrx = lama?.noTrx ?: buatNoTrx("KM", db.kasMasukDao().getMaxNoTrxWithPrefix("KM"))
        db.kasMasukDao().upsert(
            KasMasukEntity(
                id = lama?.id ?: UUID.randomUUID().toString(),
                noTrx = noTrx,
                tanggal = req.tanggal.trim(),
                kodeAkun = req.akunKode?.trim()?.takeIf { it.isNotEmpty() },
                jumlah = req.nominal,
                keterangan = req.keterangan.trim(),
                userId = lama?.userId ?: "BO",
                lokasi = lama?.lokasi ?: "TK",
                // Row version never goes backwards, even if the clock does
                rowVersion = maxOf(sekarang, (lama?.rowVersion ?: 0L) + 1),
                isDeleted = 0,
                isSynced = 1,
                serverId = lama?.serverId,
                syncError = lama?.syncError
            )
        )
        context.call.respond(
            BoAksiResponse(true, "Kas masuk $noTrx tersimpan")
        )
    }
}
