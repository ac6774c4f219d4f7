/*
 * Saves a store's company profile from a posted form. The trimmed email picks the tenant database,
 * the company name is required, and the single company row is created or overwritten. A missing
 * tenant gets a 404 and an empty name gets a 400, each answered before anything is written.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.server.RegistryService

internal class BoIdentitasRoutesInstallBoIdentitasRoutesClosure1x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val req = call.receive<BoPerusahaanForm>()
        val toko = req.email.trim()
        val db = tenant(registryService, toko) ?: run {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val naper = req.naPer?.trim() ?: ""
        if (naper.isEmpty()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(BoAksiResponse(false, "Nama perusahaan wajib diisi"))
            return
        }
        val lama = db.perusahaanDao().getPerusahaan()
        // Keeps the existing row's id so repeated saves overwrite one record. Only when no row
        // exists does a non-blank client id or a fresh UUID apply.
        val id = lama?.id ?: req.id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val sekarang = System.currentTimeMillis()
        // Always above the old version even if the clock lags: an old version of 1500 at time 1000
        // gives 1501, while an old version of 900 gives 1000.
        val rowVersionBaru = maxOf(sekarang, (lama?.rowVersion ?: 0L) + 1L)
        // Optional text that is blank after trimming is stored as null. Missing numbers become
        // zero, and tipeUsaha defaults to RETAIL.
        db.perusahaanDao().upsert(
            PerusahaanEntity(
                id = id,
                naPer = naper,
                npwp = req.npwp?.trim()?.takeIf { it.isNotEmpty() },
                deskripsi = req.deskripsi?.trim()?.takeIf { it.isNotEmpty() },
                alamat = req.alamat?.trim()?.takeIf { it.isNotEmpty() },
                tlp = req.tlp?.trim()?.takeIf { it.isNotEmpty() },
                promo = req.promo?.trim()?.takeIf { it.isNotEmpty() },
                pkp = req.pkp ?: 0,
                ppnVal = req.ppnVal ?: 0.0,
                pointKonversi = req.pointKonversi ?: 0.0,
                resetFaktur = req.resetFaktur?.trim()?.takeIf { it.isNotEmpty() },
                rowVersion = rowVersionBaru,
                isDeleted = 0,
                isSynced = 1,
                tipeUsaha = req.tipeUsaha?.trim()?.takeIf { it.isNotEmpty() } ?: "RETAIL",
            ),
        )
        call.respond(BoAksiResponse(true, "Data perusahaan tersimpan"))
    }
}
