package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.toEntity

/**
 * Handler POST lokasi untuk tenant `email`.
 *
 * Alur:
 * 1. Resolve tenant DB (404 kalau tidak ada).
 * 2. Receive LokasiModel, konversi ke entity.
 * 3. Siapkan entity lewat [siapkanEntitiesAmanDenganLaporan] dengan kunci bisnis
 *    `kode`; id dari baris berkunci yang sudah ada ditulis ulang ke entity inbound.
 * 4. Stamp `rowVersion = now` dan `isSynced` sisi host.
 * 5. Upsert ke tenant DB.
 * 6. Respond jumlah diterima dan daftar ditolak.
 */
class RoutesInstallRoutesClosure8x3x71x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend operator fun invoke(call: RoutingContext) {
        val email = call.call.parameters["email"]!!
        // An unknown tenant is answered with 404 before the body is read.
        val db = registryService.getTenantDb(email)
            ?: return call.call.respond(HttpStatusCode.NotFound)

        val model = call.call.receive<LokasiModel>()
        logger.info("[Lokasi POST] email=$email, id=${model.id}, kode=${model.kode}, nama=${model.nama}")

        // Konversi inbound ke entity (rowVersion dan synced diset ulang di bawah
        // oleh sisi host).
        val inbound = listOf(model.toEntity())

        // Only items in diterima are written below. Rejected items are not stored and are returned
        // to the caller in ditolak. An existing row with the same kode lends its id, so the upsert
        // overwrites that row instead of adding a duplicate.
        val hasil = db.siapkanEntitiesAmanDenganLaporan(
            tabel = "lokasi",
            entities = inbound,
            kunci = { listOf("kode" to it.kode) },
            idDari = { it.id },
            salinDariTombstone = { e, baris -> e.copy(id = baris.id) },
            versiDari = { it.rowVersion }
        )

        // Read the clock once so every accepted row in this batch gets the same rowVersion, and it
        // replaces whatever rowVersion the client sent.
        val now = System.currentTimeMillis()
        hasil.diterima.forEach { item ->
            db.lokasiDao().upsert(
                item.copy(
                    rowVersion = now,
                    isSynced = RegistryService.isSyncedMasukHost(email)
                )
            )
        }

        // The response reports how many items were accepted and lists the rejected ones.
        call.call.respondBatchPush(
            diterima = hasil.diterima.size,
            ditolak = hasil.ditolak
        )
    }
}
