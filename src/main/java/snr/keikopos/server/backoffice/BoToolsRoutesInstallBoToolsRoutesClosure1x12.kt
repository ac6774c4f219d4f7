/*
 * Resolves the tenant database from the `email` query parameter and answers 404 with a failure
 * body when none is found. Otherwise it scans that database once for negative values and returns a
 * summary plus four detail lines.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.pindaiNilaiMinus
import snr.keikopos.db.maintenance.teksRingkasMinus
import snr.keikopos.server.RegistryService

/** Reports the store's negative stock, payable and receivable values for the tenant given by `email`. */
class BoToolsRoutesInstallBoToolsRoutesClosure1x12(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        // A missing parameter becomes an empty string, and surrounding whitespace is trimmed
        // before the lookup.
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val db = tenant(registryService, email)
        if (db == null) {
            // The status is set before responding, so the failure body is sent with 404 instead of
            // the default 200.
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val h = pindaiNilaiMinus(db)
        // "%.0f" rounds to whole rupiah, so a value of 1234.6 prints as 1235.
        call.respond(
            BoPemeliharaanResponse(
                pesan = teksRingkasMinus(h),
                rincian =
                    listOf(
                        "Stok minus: ${h.jumlahStok} (Rp ${"%.0f".format(h.nilaiStok)})",
                        "Hutang minus: ${h.jumlahHutang} (Rp ${"%.0f".format(h.nilaiHutang)})",
                        "Piutang minus: ${h.jumlahPiutang} (Rp ${"%.0f".format(h.nilaiPiutang)})",
                        "Terpotong dari pratinjau: ${h.terpotong}",
                    ),
            ),
        )
    }
}
