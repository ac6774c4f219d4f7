/*
 * Acts as a Ktor route handler. It reads paging and filter query parameters and resolves the
 * tenant database through RegistryService, answering 404 when there is none. It then runs a page
 * query and a count query with the same filters, so the page contents and the totals agree.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.ceil
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel

// Lists transfer stock heads of a tenant, paged and filtered by search text and date range.
internal class RoutesInstallRoutesClosure8x3x80x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            // Missing or non-numeric values fall back to page 1 and 20 rows per page.
            val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
            val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
            val search = call.request.queryParameters["search"] ?: ""
            // When absent, from and to stay null and are passed to both queries as they are.
            val dateFrom = call.request.queryParameters["from"]
            val dateTo = call.request.queryParameters["to"]

            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            // Skips the earlier pages: for example, page 3 with pageSize 20 gives offset 40.
            val offset = (page - 1) * pageSize
            val data = db.transferStockDao().selectHeadPaged(search, dateFrom, dateTo, pageSize, offset)
            val total = db.transferStockDao().countHeadFiltered(search, dateFrom, dateTo)
            // Rounds up so that a partial last page still counts: 41 rows at 20 per page give 3
            // pages.
            val totalPages = ceil(total.toDouble() / pageSize).toInt()

            call.respond(
                PagedResultModel(
                    total.toInt(),
                    pageSize,
                    page,
                    totalPages,
                    data.map { it.toModel() }
                )
            )
        }
    }
}
