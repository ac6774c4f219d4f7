/*
 * Handles the confirmed point recount: it reads a JSON request, requires the word HITUNG, resolves
 * the store database from the email, and runs the recount with terapkan set to true. The reply
 * reports how many receipts changed and how many customers were adjusted.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.hitungUlangPointDariNota
import snr.keikopos.server.RegistryService

/** Hitung ulang point dari nota, opsional sejak tanggal. Butuh konfirmasi "HITUNG". */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x11(
  private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(routingContext: RoutingContext) {
    with(routingContext) {
      val req = call.receive<BoPemeliharaanRequest>()
      // The check ignores case and surrounding spaces, so " hitung " passes. It runs before the
      // tenant lookup, so a wrong confirmation never reaches the database.
      if (req.konfirmasi.trim().uppercase() != "HITUNG") {
        call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Ketik HITUNG untuk konfirmasi"))
        return
      }
      val db =
        installBoToolsRoutesTenant(registryService, req.email.trim())
          ?: run {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
          }
      // An empty or whitespace-only date is turned into null, matching how the preview route
      // treats its query parameter.
      val sejak = req.sejakTanggal?.trim()?.ifEmpty { null }
      val h = hitungUlangPointDariNota(db, sejakTanggal = sejak, terapkan = true)
      // Only the changed-receipt and adjusted-customer counts are reported here. The preview
      // response carries the full breakdown.
      call.respond(
        BoAksiResponse(
          true,
          "Point dihitung ulang: ${h.notaBerubah} nota, ${h.customerDisesuaikan} pelanggan disesuaikan",
        ),
      )
    }
  }
}
