/*
 * Handles a GET-style preview of the point recount: it reads the store email and an optional start
 * date from the query string, looks up that store's database, and runs the recount with terapkan
 * set to false. Its counters are returned as a summary sentence plus detail lines, so the figures
 * can be checked before the confirmed run.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.hitungUlangPointDariNota
import snr.keikopos.server.RegistryService

/** Pratinjau (baca-saja) hitung ulang point sebelum konfirmasi HITUNG. */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x10(
  private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(routingContext: RoutingContext) {
    with(routingContext) {
      // A missing email parameter becomes an empty string and is still passed to the tenant
      // lookup.
      val email = call.request.queryParameters["email"]?.trim().orEmpty()
      // A blank or whitespace-only date, such as "  ", ends up null, so it is handled exactly like
      // an absent parameter.
      val sejak = call.request.queryParameters["sejakTanggal"]?.trim()?.ifEmpty { null }
      val db =
        installBoToolsRoutesTenant(registryService, email)
          ?: run {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            // Returning here ends the handler after the 404, so no recount runs and no second
            // response is sent.
            return
          }
      // Both this preview and the confirmed route use the same function and date normalisation, so
      // preview counts line up with a later run over the same data.
      val h = hitungUlangPointDariNota(db, sejakTanggal = sejak, terapkan = false)
      call.respond(
        BoPemeliharaanResponse(
          pesan = "Pratinjau: ${h.notaDiperiksa} nota diperiksa, ${h.notaBerubah} akan berubah",
          rincian =
            listOf(
              "Nota diperiksa: ${h.notaDiperiksa}",
              "Nota berubah: ${h.notaBerubah} (naik ${h.notaNaik} / turun ${h.notaTurun})",
              "Nota tanpa item ber-point: ${h.dilewatiTanpaItem}",
              "Pelanggan disesuaikan: ${h.customerDisesuaikan}",
              "Konversi point dipakai: ${h.konversiGlobal}",
            ),
        ),
      )
    }
  }
}
