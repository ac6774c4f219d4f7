/*
 * Updates a tenant's company identity row from a back-office request: it resolves the tenant
 * database by email and loads the existing row, validates the input, then writes back a modified
 * copy. The lookups run before validation, so a missing tenant or row is reported even when the
 * input is also invalid.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Simpan identitas perusahaan tenant: hanya field terbatas dari baris perusahaan yang diganti.
 * `npwp`/`alamat`/`tlp`/`promo` **opsional** (`null`/blank = kosongkan, beda dari
 * `naPer`/`pkp`/`ppnVal` yang wajib); `logo` tidak disentuh. Tenant tanpa baris `perusahaan`
 * → 409, bukan membuat baris baru.
 */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    /**
     * Each early exit is `return call.respond(...)`, so the first failing check sets the status,
     * in this order: 404, then 409, then 400.
     */
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val req = call.receive<BoPerusahaanSaveRequest>()

            val db = tenant(registryService, req.email)
                ?: return call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))

            val perusahaanDao = db.perusahaanDao()
            val lama = perusahaanDao.getPerusahaan() ?: return call.respond(
                HttpStatusCode.Conflict,
                BoAksiResponse(false, "Identitas perusahaan belum ada — buka aplikasi kasir sekali untuk membuatnya"),
            )
            // The trimmed name is what gets stored, so "  Toko A " is saved as "Toko A".
            val namaTrim = req.naPer.trim()
            if (namaTrim.isEmpty()) return call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Nama toko wajib diisi"))
            // pkp hanya boleh 0 atau 1.
            if (req.pkp !in 0..1) return call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Status PKP harus 0 atau 1"))
            // `ppnVal`: rentang 0..100, bukan cuma ≥0.
            if (req.ppnVal !in 0.0..100.0) return call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "PPN harus 0–100"))

            // Copying `lama` keeps every unlisted field, such as the logo. Optional text that is
            // blank after trimming is stored as null. For rowVersion, if the clock reads 1000 and
            // the old version is 1500, the new version is 1501.
            db.perusahaanDao().upsert(
                lama.copy(
                    naPer = namaTrim,
                    npwp = req.npwp?.trim()?.takeIf { it.isNotEmpty() },
                    alamat = req.alamat?.trim()?.takeIf { it.isNotEmpty() },
                    tlp = req.tlp?.trim()?.takeIf { it.isNotEmpty() },
                    promo = req.promo?.trim()?.takeIf { it.isNotEmpty() },
                    pkp = req.pkp,
                    ppnVal = req.ppnVal,
                    // Epoch-ms, selalu lebih besar dari versi lama.
                    rowVersion = maxOf(System.currentTimeMillis(), lama.rowVersion + 1),
                    isDeleted = 0,
                    isSynced = 1,
                ),
            )
            // This is reached only after the upsert returns, and it responds with Ktor's default
            // 200 status.
            call.respond(BoAksiResponse(success = true, message = "Identitas toko tersimpan"))
        }
    }
}
