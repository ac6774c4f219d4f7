/*
 * Previews, without applying, the fix of old receipts' payment methods in one tenant's store
 * database, picked by the email query parameter. The store comes from installBoToolsRoutesTenant,
 * and the counts from normalkanMetodeBayarNotaLama become a summary and detail lines.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.normalkanMetodeBayarNotaLama
import snr.keikopos.server.RegistryService

/**
 * Pratinjau normalisasi metode bayar nota lama pada database toko milik tenant dengan email
 * dari parameter query `email`.
 */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x20(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing parameter becomes an empty string, so the lookup always gets a non-null
            // email.
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val toko = installBoToolsRoutesTenant(registryService, email) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            // Passing false runs the check as a preview only, as the class description says.
            val hasil = toko.normalkanMetodeBayarNotaLama(false)
            // Each perMetodeLama entry adds one line after the four fixed ones, and %.0f rounds
            // the value total to whole rupiah, so 1234.6 shows as Rp 1235.
            call.respond(
                BoPemeliharaanResponse(
                    pesan = "Pratinjau: ${hasil.notaSalahMetode} nota salah label dari ${hasil.notaDiperiksa} nota",
                    rincian = listOf(
                        "Nota diperiksa: ${hasil.notaDiperiksa}",
                        "Salah label metode: ${hasil.notaSalahMetode}",
                        "Bank terisi padahal tunai: ${hasil.notaBankTerisiPadahalTunai}",
                        "Nilai nota salah label: Rp ${"%.0f".format(hasil.nilaiNotaSalahMetode)}",
                    ) + hasil.perMetodeLama.map { (metode, n) -> "Label lama $metode: $n nota" }
                )
            )
        }
    }
}
