/*
 * Answers a paged listing request for one tenant. It reads the path and query parameters, finds
 * the tenant database by email through RegistryService, then runs a paged select and a count with
 * the same filters so that the page and its total agree. The reply wraps the mapped items with
 * page metadata.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.ceil

import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel

// Route handler: lists pecah-stock heads of a tenant, one page at a time.
internal class RoutesInstallRoutesClosure8x3x81x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
            // A missing or non-numeric page falls back to 1, and pageSize falls back to 20 in the
            // same way.
            val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
            val search = call.request.queryParameters["search"] ?: ""
            val from = call.request.queryParameters["from"]
            val to = call.request.queryParameters["to"]
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            // Page 3 with pageSize 20 gives offset 40, which skips the first two pages.
            val offset = (page - 1) * pageSize
            val includeVoid = call.request.queryParameters["includeVoid"]?.toBoolean() ?: false
            val items = db.pecahStockDao().selectHeadPaged(search, from, to, includeVoid, pageSize.toLong(), offset.toLong())
            val total = db.pecahStockDao().countHeadFiltered(search, from, to, includeVoid)
            // Rounds up so a partial last page still counts, for example a total of 45 at pageSize
            // 20 gives 2.25, which becomes 3 pages.
            val totalPages = ceil(total.toDouble() / pageSize).toInt()
            call.respond(PagedResultModel(total.toInt(), pageSize, page, totalPages, items.map { it.toModel() }))
        }
    }
}
