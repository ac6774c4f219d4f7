/*
 * Runs the stock recount for real. The JSON body carries the store email and a confirmation word.
 * The word is checked first, then the tenant database is looked up, and only then does the recount
 * run with true.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.HitungUlangStok
import snr.keikopos.server.RegistryService

/** Recounts stock from documents for the requested store after the "HITUNG" confirmation. */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x15(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val req = call.receive<BoBahayaRequest>()
        // Case and surrounding spaces are ignored, so " hitung " passes. Any other word gets a 400
        // before the database is looked up.
        if (req.konfirmasi.trim().uppercase() != "HITUNG") {
            call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Ketik HITUNG untuk konfirmasi"))
            return
        }
        val db = tenant(registryService, req.email.trim()) ?: run {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        // Unlike the preview, the reply also reports the epoch carried by the result.
        val r = HitungUlangStok.hitungUlangStokDariDokumen(db, true)
        call.respond(BoAksiResponse(
            true,
            "Hitung ulang stok: ${r.berubah} baris diubah dari ${r.hidup} baris (epoch ${r.epoch})",
        ))
    }
}
