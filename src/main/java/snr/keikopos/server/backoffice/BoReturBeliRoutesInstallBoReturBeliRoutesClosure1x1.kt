/*
 * Resolves the tenant database from the caller's email, then collects the terminal's next
 * purchase-return note number, active suppliers, location codes, tax and cost settings and banks
 * into one init response. A blank email stops early through gagalRb, and an unknown tenant gets a
 * 404 response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.*
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Builds the initial data for the purchase-return form: next note number, locations, suppliers, settings and banks.
internal class BoReturBeliRoutesInstallBoReturBeliRoutesClosure1x1(
  private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(context: RoutingContext) {
    with(context) {
      val email = emailPbDariCall(call)
      if (email.isBlank()) { gagalRb("email wajib diisi"); return }
      // The terminal falls back to "K1" when the parameter is absent or blank; for example "  "
      // trims to "" and becomes "K1".
      val terminalId = call.request.queryParameters["terminalId"]?.trim()?.ifBlank { "K1" } ?: "K1"

      val db = tenant(registryService, email) ?: run {
        call.response.status(HttpStatusCode.NotFound); call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
        return
      }

      val setting = db.settingTokoDao().selectAll().associate { it.kode to (it.nilai ?: "") }
      val perusahaan = db.perusahaanDao().getPerusahaan()
      // Only suppliers whose isDeleted equals 0 are offered.
      val suppliers = db.supplierDao().selectAllList().filter { it.isDeleted == 0 }.map {
        BoPembelianSupplierRef(it.kode, it.nama, it.alamat, it.telepon, nRb(it.saldo), nRb(it.kurangBayar))
      }
      // A store with no stored locations still gets the single code "TK".
      val lokasiList = db.lokasiDao().selectAllList().map { it.kode }.ifEmpty { listOf("TK") }
      val nomorNota = db.nomorNotaReturBeliBerikutnya(terminalId)

      // Stored setting value, or the default when missing or blank
      fun set(kode: String, dft: String) = setting[kode]?.ifBlank { dft } ?: dft
      // With no company record, the tax rate is 0.0 and PKP is false; PKP is true only when the
      // flag equals 1.
      val settings = BoPembelianSettings(
        perusahaan?.ppnVal?.let { nRb(it) } ?: 0.0,
        perusahaan?.pkp == 1,
        set("ppn.tipe",  "EXCLUDED"),
        set("hpp.metode", "RATA_RATA"),
      )
      call.respond(BoReturBeliInitResponse(
        true, nomorNota, lokasiList, suppliers, settings, muatBoBankList(db)))
    }
  }
}
