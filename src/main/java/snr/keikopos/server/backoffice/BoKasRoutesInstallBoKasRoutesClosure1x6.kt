/*
 * Creates or edits a cash-out record in the store database selected by the request email. It reads
 * the form, finds the tenant database, checks date and amount, and loads the existing record when
 * an id is given. Each failed check sends 404 or 400 and returns before any write.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.KasKeluarEntity
import snr.keikopos.server.RegistryService
import java.util.UUID

/** Buat/edit KasKeluarEntity dari form back office. */
internal class BoKasRoutesInstallBoKasRoutesClosure1x6(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoKasForm>()
            val db = tenant(registryService, req.email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan")); return
            }
            if (req.tanggal.isBlank() || req.nominal <= 0) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoAksiResponse(false, "Tanggal dan nominal (> 0) wajib diisi")); return
            }
            // A blank or missing id means create, so no lookup is made. A non-blank id that
            // matches nothing is rejected below instead of being inserted.
            val lama = req.id?.takeIf { it.isNotBlank() }?.let { db.kasKeluarDao().selectById(it) }
            if (!req.id.isNullOrBlank() && lama == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Kas keluar tidak ditemukan")); return
            }
            val sekarang = System.currentTimeMillis()
            // Edits keep their transaction number. New records get a number built from the highest
            // stored "KK" number.
            val noTrx = lama?.noTrx ?: buatNoTrx(
                "KK", db.kasKeluarDao().getMaxNoTrxWithPrefix("KK")
            )
            // rowVersion is at least one above the stored value even when the clock lags: stored
            // 5000 with clock 4000 gives 5001.
            db.kasKeluarDao().upsert(
                KasKeluarEntity(
                    id = lama?.id ?: UUID.randomUUID().toString(),
                    noTrx = noTrx,
                    tanggal = req.tanggal.trim(),
                    kodeAkun = req.akunKode?.trim()?.takeIf { it.isNotEmpty() },
                    jumlah = req.nominal,
                    keterangan = req.keterangan.trim(),
                    userId = lama?.userId ?: "BO",
                    lokasi = lama?.lokasi ?: "TK",
                    rowVersion = maxOf(sekarang, (lama?.rowVersion ?: 0L) + 1L),
                    0,
                    1,
                    serverId = lama?.serverId,
                    syncError = lama?.syncError,
                )
            )
            call.respond(BoAksiResponse(true, "Kas keluar $noTrx tersimpan"))
        }
    }
}
