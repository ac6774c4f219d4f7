/*
 * Lists sale returns one page at a time. Filters and paging are read from the query and clamped,
 * the tenant database is resolved, and returJualDao is asked for both the page of heads and the
 * filtered count so the client can page through results. Each head is mapped to a BoReturRow with
 * display fallbacks. Error replies still echo the clamped page and pageSize, with a total of zero.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Daftar retur jual (paged).
 *
 * Parameter: email (wajib), q, dari/sampai, includeVoid (default false), page (default 1),
 * pageSize (default 50, maks 200).
 */
internal class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x2x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val q = call.request.queryParameters["q"]?.trim().orEmpty()
            val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
            val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
            // toBoolean is true only for "true" in any letter case; any other value, including
            // "1", means false.
            val includeVoid = call.request.queryParameters["includeVoid"]?.toBoolean() ?: false
            // A non-numeric value falls back to the default; out-of-range values are clamped, e.g.
            // page=0 becomes 1, pageSize=500 becomes 200 and pageSize=0 becomes 1.
            val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            val pageSize = (call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50).coerceIn(1, 200)

            if (email.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, BoReturListResponse(false, "email wajib diisi", 0, page, pageSize, emptyList()))
                return
            }
            val tenantDb = installBoOpnameReturRoutesTenant(registryService, email)
            if (tenantDb == null) {
                call.respond(HttpStatusCode.NotFound, BoReturListResponse(false, "Database toko tidak ditemukan", 0, page, pageSize, emptyList()))
                return
            }

            // A blank dari or sampai leaves that side of the range open as null instead of
            // failing.
            val fromDate = if (dari.isNotBlank()) mulaiHari(dari) else null
            val toDate = if (sampai.isNotBlank()) akhirHari(sampai) else null
            val dao = tenantDb.returJualDao()
            // The offset is (page-1)*pageSize, so page 3 with pageSize 50 skips 100 heads.
            val heads = dao.selectHeadPaged(q, fromDate, toDate, includeVoid, pageSize.toLong(), ((page - 1) * pageSize).toLong())
            val total = dao.countHeadFiltered(q, fromDate, toDate, includeVoid).toInt()

            // The counterpart falls back from trimmed namaCustomer to trimmed customer to "Umum".
            // A blank payment method shows as "Tunai", and a null noFakturPotong as an empty
            // string.
            val items = heads.map { h ->
                BoReturRow(
                    noTrx = h.noTrx,
                    tanggal = h.tanggal,
                    pihak = h.namaCustomer?.trim()?.takeIf { it.isNotBlank() }
                        ?: h.customer?.trim()?.takeIf { it.isNotBlank() }
                        ?: "Umum",
                    nilai = n(h.nominal),
                    metodeBayar = h.metodeBayar?.trim()?.takeIf { it.isNotBlank() } ?: "Tunai",
                    noFakturPotong = h.noFakturPotong ?: "",
                    isDeleted = h.isDeleted,
                )
            }
            call.respond(BoReturListResponse(true, "", total, page, pageSize, items))
        }
    }
}
