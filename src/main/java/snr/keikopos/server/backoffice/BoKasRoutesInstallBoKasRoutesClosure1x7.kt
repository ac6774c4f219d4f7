/*
 * Handles a Back Office request to soft-delete one kas keluar row. It finds the tenant database by
 * email, loads the row by id, and writes it back flagged as deleted with a higher rowVersion.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Soft-delete kas keluar dari Back Office. rowVersion dinaikkan ke
 * max(waktu sekarang, rowVersion lama + 1) agar aksi hapus menjadi versi terbaru.
 */
internal class BoKasRoutesInstallBoKasRoutesClosure1x7(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoIdRequest>()
            val db = installBoKasRoutesTenant(registryService, req.email)
            // If either the tenant database or the row is missing, the handler answers 404 with a
            // failed BoAksiResponse and returns early.
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound); call.respond(BoAksiResponse(false, "Database toko tidak ditemukan")); return
            }
            val kasKeluar = db.kasKeluarDao().selectById(req.id)
            if (kasKeluar == null) {
                call.response.status(HttpStatusCode.NotFound); call.respond(BoAksiResponse(false, "Kas keluar tidak ditemukan")); return
            }
            // Example: if the stored rowVersion is 1000 and the clock reads 900, the new version
            // is 1001. The version therefore always rises, even when the clock lags. isSynced is
            // reset to 0.
            val dihapus = kasKeluar.copy(
                rowVersion = maxOf(System.currentTimeMillis(), kasKeluar.rowVersion + 1L),
                isDeleted = 1,
                isSynced = 0,
            )
            // The upsert writes the copy back under the same id, so the row is kept rather than
            // removed.
            db.kasKeluarDao().upsert(dihapus)
            call.respond(BoAksiResponse(true, "Kas keluar dihapus"))
        }
    }
}
