/*
 * Acts as a suspend route handler over a RoutingContext. It checks the email and the trimmed
 * supplier query parameter, resolves the tenant database through registryService, filters that
 * supplier's down-payment rows in memory and responds with them mapped to response rows.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Lists a supplier's open down payments (not deleted, remaining amount above zero) for the tenant of the given email.
internal class BoPembelianRoutesInstallBoPembelianRoutesClosure1x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) = with(context) {
        val email = emailPbDariCall(call)
        if (email.isBlank()) {
            return gagalPb("email wajib diisi")
        }
        // A missing parameter becomes an empty string, so absent and whitespace-only values both
        // fail the blank check.
        val supplier = call.request.queryParameters["supplier"].orEmpty().trim()
        if (supplier.isBlank()) {
            return gagalPb("supplier wajib diisi")
        }

        val database = tenant(registryService, email) ?: run {
            // Sets 404 before responding so the failure body carries that status.
            call.response.status(HttpStatusCode.NotFound)
            return call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
        }

        val dao = database.uangMukaSupplierDao()
        val list = dao.selectBySupplier(supplier)
            .filter { it.isDeleted == 0 && it.sisa > 0 }
            .map {
                BoPembelianUangMukaRow(
                    id = it.id,
                    supplier = it.supplier,
                    namaSupplier = it.namaSupplier,
                    tanggal = it.tanggal,
                    jumlah = it.jumlah,
                    sudahDigunakan = it.sudahDigunakan,
                    sisa = it.sisa,
                    noTrx = it.noTrx
                )
            }
        // When no rows survive the filter, the response carries an empty items list.
        call.respond(BoPembelianUangMukaResponse(items = list))
    }
}
