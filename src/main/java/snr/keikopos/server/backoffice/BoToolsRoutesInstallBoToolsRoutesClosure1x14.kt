/*
 * Serves a read-only preview of the stock recount. It looks up the store's database from the
 * trimmed "email" query parameter and answers 404 when no database is found. Otherwise it runs the
 * recount with false and returns the counts as a summary plus detail lines.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.HitungUlangStok
import snr.keikopos.server.RegistryService

/** Preview of a stock recount for the store given by the "email" query parameter; changes nothing. */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x14(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val db = tenant(registryService, email) ?: run {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        // The confirmed route passes true here instead of false. Only hidup and berubah feed the
        // summary sentence, while all four counts appear in the detail list.
        val r = HitungUlangStok.hitungUlangStokDariDokumen(db, false)
        call.respond(BoPemeliharaanResponse(
            pesan = "Pratinjau: ${r.berubah} dari ${r.hidup} baris stok akan berubah",
            rincian = listOf(
                "Baris stok hidup: ${r.hidup}",
                "Akan berubah: ${r.berubah}",
                "Berjangkar opname: ${r.berjangkarOpname}",
                "Stok tetap: ${r.stokTetap}",
            ),
        ))
    }
}
