/*
 * Serves a customer-list report for one tenant: it validates the email query parameter, resolves
 * that tenant's database through RegistryService, then loads, filters, sorts and formats customers
 * into string rows under a fixed header, answering with a BoRepData report or a gagal error
 * payload.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Daftar customer per tenant, bisa difilter per kode customer, diurutkan menurut kode. */
class BoLaporanPerapianRoutesInstallBoLaporanPerapianRoutesClosure1x4(
  private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(context: RoutingContext) {
    with(context) {
      val email = call.request.queryParameters["email"]?.trim().orEmpty()
      val customer = call.request.queryParameters["customer"]?.trim().orEmpty()
      // Both parameters are trimmed first, so a missing or whitespace-only email gets a 400 before
      // any database lookup.
      if (email.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(gagal("email wajib diisi")); return
      }
      val tenantDb = registryService.getTenantDb(email)
      if (tenantDb == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(gagal("Database toko tidak ditemukan")); return
      }

      // All customers are loaded and filtered in memory; a blank customer keeps every row,
      // otherwise only exact kode matches remain.
      val rows = tenantDb.customerDao().selectAllList()
        .filter { customer.isBlank() || it.kode == customer }
        .sortedBy { it.kode }

      val header = listOf("Kode","Nama","Alamat","Telepon","Tgl Register","Point","Expired","Konversi")
      val data = rows.map {
        // Cells must stay in header order; date fields keep only their first ten characters,
        // missing point prints as formatted zero, missing conversion as empty.
        listOf(it.kode, it.nama.orEmpty(), it.alamat.orEmpty(), it.telepon.orEmpty(),
          it.registered?.take(10).orEmpty(), fmtRep(it.point ?: 0.0),
          it.pointExpired?.take(10).orEmpty(),
          it.pointKonversi?.let { k -> fmtRep(k) }.orEmpty())
      }
      call.respond(BoRepData(true, "", "DAFTAR CUSTOMER", "", header,
        rows = data))
    }
  }
}
