/*
 * Reopens a closed accounting period in one tenant's database from a back-office request. The body
 * is read, the typed confirmation is checked, the tenant is found by email, and the month and year
 * are matched against the last closed period. Each failed check responds with an error and
 * returns, so bukaBuku runs only after all checks pass.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.repository.SaldoAkunRepository

/**
 * Buka kembali periode locked.
 *
 * HANYA bisa membuka periode terakhir yang ditutup (urutan kronologis tutup).
 * Backend menolak periode selain last-closed dengan 409 Conflict, bukan 200 OK.
 */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x30(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val req = call.receive<BoBukaBukuRequest>()

        // Trimming and uppercasing accept input such as " buka "; anything else gets 400 before
        // any database lookup.
        if (req.konfirmasi.trim().uppercase() != "BUKA") {
            call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Ketik BUKA untuk mengonfirmasi"))
            return
        }

        val db = registryService.tenant(req.email)
        if (db == null) {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }

        val saldoRepo = SaldoAkunRepository(db)
        val lastClosed = saldoRepo.getLastClosedPeriod()
        // Pair equality needs both month and year to match: with (3, 2024) last closed, a request
        // for (2, 2024) gets 409.
        if (lastClosed == null || lastClosed != (req.bulan to req.tahun)) {
            call.respond(
                HttpStatusCode.Conflict,
                BoAksiResponse(false, "Hanya periode terakhir yang ditutup yang boleh dibuka kembali"),
            )
            return
        }

        try {
            saldoRepo.bukaBuku(req.bulan, req.tahun)
        } catch (e: Exception) {
            // The exception message is passed into the 500 response body.
            call.respond(HttpStatusCode.InternalServerError, BoAksiResponse(false, "Gagal buka buku: ${e.message}"))
            return
        }
        call.respond(BoAksiResponse(true, "Periode ${req.bulan}/${req.tahun} dibuka kembali"))
    }
}
