/*
 * Handles a back-office request that reports the customers returned by daftarCustomerPointDorman
 * for one tenant database. The tenant is looked up from the email query parameter, and the date
 * comes from sejakTanggal or a default. A missing database ends the request with 404; otherwise
 * the count and point total come back as a maintenance summary.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import snr.keikopos.db.maintenance.daftarCustomerPointDorman
import snr.keikopos.server.RegistryService

internal class BoToolsRoutesInstallBoToolsRoutesClosure1x18(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    /**
     * Trimming makes a whitespace-only parameter count as absent.
     */
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val sejakParam = call.request.queryParameters["sejakTanggal"]?.trim().orEmpty()
            // Without a cut-off date, look back twelve months
            val sejakTanggal = sejakParam.ifEmpty { LocalDate.now().minusMonths(12).toString() }
            val db = installBoToolsRoutesTenant(registryService, email)
            // With no tenant database, the handler answers 404 with a failure body.
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                // Returning here stops a second response from being sent.
                return
            }

            val ringkasan = daftarCustomerPointDorman(db, sejakTanggal)
            val msg = if (ringkasan.isEmpty()) {
                "Tidak ada pelanggan dorman ber-point sejak $sejakTanggal."
            } else {
                "${ringkasan.size} pelanggan dorman masih menyimpan point (sejak $sejakTanggal)"
            }
            call.respond(
                BoPemeliharaanResponse(
                    pesan = msg,
                    rincian = listOf(
                        "Pelanggan: ${ringkasan.size}",
                        "Total point: ${"%.0f".format(ringkasan.sumOf { it.point })}",
                        "Batas tanggal: $sejakTanggal"
                    )
                )
            )
        }
    }
}
