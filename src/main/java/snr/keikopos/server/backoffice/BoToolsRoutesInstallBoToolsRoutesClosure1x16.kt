/*
 * Resolves a store's database from the email query parameter and responds with duplicate-opname
 * counts from periksaOpnameGanda, or 404 when no store matches.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.periksaOpnameGanda
import snr.keikopos.server.RegistryService

internal class BoToolsRoutesInstallBoToolsRoutesClosure1x16(private val registryService: RegistryService) :
    suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // A missing parameter becomes an empty string, so the tenant lookup always gets a value.
        val emailStr = context.call.request.queryParameters["email"]?.trim() ?: ""
        val db = installBoToolsRoutesTenant(registryService, emailStr)
        if (db == null) {
            context.call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val hasil = periksaOpnameGanda(db)
        // hasil.kosong chooses the summary text, while rincian always lists all three counts.
        context.call.respond(
            BoPemeliharaanResponse(
                pesan = if (hasil.kosong) "Tidak ada opname ganda." else
                    "${hasil.jumlahOpnameGanda} opname ganda, ${hasil.jumlahKolomMenyimpang} baris kolom menyimpang",
                rincian = listOf(
                    "Opname ganda: ${hasil.jumlahOpnameGanda}",
                    "Kolom tidak konsisten: ${hasil.jumlahKolomMenyimpang}",
                    "Opname akan dihapus: ${hasil.jumlahOpnameDihapus}",
                ),
            )
        )
    }
}
