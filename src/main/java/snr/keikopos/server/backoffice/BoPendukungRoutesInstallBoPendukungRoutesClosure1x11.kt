/*
 * Saves a warranty sent from the back office. It reads the form, finds the store's database from
 * the trimmed email, and answers NotFound if there is none. It then picks an id, works out a row
 * version that only grows for that id, fills the entity with blank optional text set to null,
 * saves it, and replies with success.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.entities.WarrantyEntity
import snr.keikopos.server.RegistryService

/* ---------- Warranty ---------- */

// Route handler that creates or updates a warranty record in the store's tenant database.
internal class BoPendukungRoutesInstallBoPendukungRoutesClosure1x11(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoWarrantyForm>()
            val email = req.email.trim()
            // The return leaves invoke, so nothing is written when the store database is missing.
            val db = installBoPendukungRoutesTenant(registryService, email) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }

            // A missing or blank id gets a fresh random UUID, so such a request always makes a new
            // record.
            val id = req.id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()

            // Hitung rowVersion secara monotonik per id
            val sekarang = System.currentTimeMillis()
            val existing = db.warrantyDao().selectById(id)
            // Adding one to the stored version keeps it rising even when the clock lags, for
            // example clock 1000 and stored 1500 give 1501, while no stored row gives 1000.
            val rowVersionBaru = maxOf(sekarang, (existing?.rowVersion ?: 0L) + 1L)

            // A blank status falls back to "AKTIF".
            val entity = WarrantyEntity(
                id             = id,
                kodeBarang     = req.kodeBarang?.trim()?.ifEmpty { null },
                serviceNoTrx   = req.serviceNoTrx?.trim()?.ifEmpty { null },
                lamaGaransi    = req.lamaGaransi,
                tglMulai       = req.tglMulai?.trim()?.ifEmpty { null },
                tglSelesai     = req.tglSelesai?.trim()?.ifEmpty { null },
                status         = req.status.trim().ifEmpty { "AKTIF" },
                catatan        = req.catatan?.trim()?.ifEmpty { null },
                rowVersion     = rowVersionBaru,
                startSyncAt    = 0,
                syncStatus     = 1,
            )
            db.warrantyDao().upsert(entity)
            call.respond(BoAksiResponse(true, "Warranty tersimpan"))
        }
    }
}
