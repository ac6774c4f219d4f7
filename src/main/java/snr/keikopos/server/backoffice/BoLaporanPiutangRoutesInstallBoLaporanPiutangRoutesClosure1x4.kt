/*
 * Builds a payments report from the tenant's hutang records. It checks the email, dari and sampai
 * query parameters, then resolves the tenant database by email. It keeps non-deleted records in
 * the period, optionally filtered by supplier, and responds with rows plus a total footer; failed
 * checks respond early with 400 or 404.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * A suspend handler over RoutingContext; every invocation serves one request through the shared
 * registryService.
 */
internal class BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesClosure1x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // Trimming plus orEmpty makes absent and whitespace-only parameters both blank;
            // supplier is optional, and blank means no filter.
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
            val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
            val supplier = call.request.queryParameters["supplier"]?.trim().orEmpty()

            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email, dari, dan sampai wajib diisi"))
                return
            }

            // A null result is answered as an unknown store.
            val database = registryService.getTenantDb(email)
            if (database == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagal("Database toko tidak ditemukan"))
                return
            }

            // The end date is inclusive up to the last second of that day.
            val hutang = database.hutangDao().selectPaged("", dari, sampai + " 23:59:59", false, 200000, 0)
            // Supplier matches exactly on either code or name; dates sort as text, so undated rows
            // come first.
            val items = hutang
                .filter { it.isDeleted == 0 }
                .filter { supplier.isBlank() || it.supplier == supplier || it.namaSupplier == supplier }
                .sortedBy { it.tanggal.orEmpty() }

            // A missing bayar counts as 0.0 in rows and total alike, so the footer sums the
            // displayed values.
            call.respond(
                BoRepData(
                    true,
                    "",
                    "PEMBAYARAN HUTANG",
                    "Periode: $dari s/d $sampai",
                    listOf("Tanggal", "No.Trx", "Supplier", "Bayar"),
                    rows = items.map { listOf(it.tanggal.orEmpty(), it.noTrx, it.namaSupplier.orEmpty(), fmtRep(it.bayar ?: 0.0)) },
                    footers = listOf("TOTAL", "", "", fmtRep(items.sumOf { it.bayar ?: 0.0 }))
                )
            )
        }
    }
}
