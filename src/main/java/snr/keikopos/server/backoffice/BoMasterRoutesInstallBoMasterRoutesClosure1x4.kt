/*
 * Serves a back-office route that looks up a tenant database by the "email" query parameter and
 * returns option lists read from it. Each request validates the parameter, resolves the tenant and
 * reads each DAO once before sending a single response object.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.data.TipeProdukKeys
import snr.keikopos.server.RegistryService

// Responds with the option lists (jenis, supplier, customer types, product types, lokasi)
// of the tenant database selected by the "email" query parameter.
internal class BoMasterRoutesInstallBoMasterRoutesClosure1x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // A missing parameter becomes an empty string, and surrounding whitespace is trimmed, so "
        // " is rejected by the blank check below.
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        if (email.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, mapOf("message" to "Email toko wajib diisi"))
            return
        }
        // A null tenant ends the request with 404 before any DAO is touched.
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            call.respond(HttpStatusCode.NotFound, mapOf("message" to "Database toko tidak ditemukan"))
            return
        }
        // Stays null when no perusahaan row exists, and that null is passed unchanged to the
        // response and to optionsFor.
        val tipeUsaha = tenantDb.perusahaanDao().getPerusahaan()?.tipeUsaha
        // Only jenis rows get filtered: entries with a blank kode are dropped, while the other
        // lists are returned in full.
        val jenis = tenantDb.jenisDao().selectAllList()
            .filter { it.kode.isNotBlank() }
            .map { BoJenisItem(it.kode, it.nama) }
        val supplier = tenantDb.supplierDao().selectAllList().map { BoSupplierItem(it.kode, it.nama) }
        val customer = tenantDb.customerTypeDao().selectAllList().map {
            BoTipeCustomerItem(it.id, it.nama, it.isDefault, it.sortOrder)
        }
        val options = TipeProdukKeys.optionsFor(tipeUsaha)
        val lokasi = tenantDb.lokasiDao().selectAllList().map { BoLokasiItem(it.kode, it.nama) }
        call.respond(
            BoBarangOpsiResponse(
                tipeUsaha,
                jenis,
                supplier,
                customer,
                options,
                lokasi,
            ),
        )
    }
}
