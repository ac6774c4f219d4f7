/*
 * Serves one page of a tenant's stock list. It finds the tenant database from the email path
 * parameter and answers 404 when there is none. Otherwise it loads every stock row, keeps those
 * whose name or code contains the search text (ignoring case), slices the page in memory and wraps
 * it with the totals.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.ceil
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.StockModel

internal class RoutesInstallRoutesClosure8x3x83x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // The !! throws if the route supplies no email parameter.
            val email = call.parameters["email"]!!
            // A missing or non-numeric value falls back to page 1, and pageSize below to 20 rows.
            val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
            val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
            val search = call.request.queryParameters["search"] ?: ""

            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val allStock = db.barangDao().selectAllVBarang()
            // A blank search, empty or whitespace, keeps every row; a null nama never matches, but
            // kode still can.
            val filtered = if (search.isNotBlank()) {
                allStock.filter { it.nama?.contains(search, ignoreCase = true) == true || it.kode.contains(search, ignoreCase = true) }
            } else {
                allStock
            }

            // Page 3 with pageSize 20 gives offset 40, so rows 41 to 60; an offset past the end
            // yields an empty page.
            val offset = (page - 1) * pageSize
            val paged = filtered.drop(offset).take(pageSize).map { b ->
                StockModel(
                    id = b.id,
                    lokasi_id = b.lokasi,
                    kode = b.kode,
                    nama = b.nama,
                    jenis_id = b.jenis,
                    satuan_id = b.satuan,
                    hpp = b.hpp,
                    stok = b.stok,
                    // stock value: missing quantity or cost counts as zero
                    nilai = (b.stok ?: 0.0) * (b.hpp ?: 0.0)
                )
            }

            // 45 matches at pageSize 20 gives 2.25, rounded up to 3 pages; countAll counts the
            // filtered rows, not all stock.
            val totalPages = ceil(filtered.size.toDouble() / pageSize).toInt()
            call.respond(
                PagedResultModel(
                    countAll = filtered.size,
                    pageSize = pageSize,
                    page = page,
                    countPage = totalPages,
                    result = paged
                )
            )
        }
    }
}
