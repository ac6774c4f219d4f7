/*
 * Serves one page of stock-use heads from the tenant database found by the "email" path parameter,
 * filtered by search text and optional from/to values. It answers 404 when no tenant database
 * exists. Otherwise it reads the page and a matching count from the same DAO.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.ceil
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel

class RoutesInstallRoutesClosure8x3x75x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.parameters["email"]!!
        val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
        val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
        val search = call.request.queryParameters["search"] ?: ""
        val from = call.request.queryParameters["from"]
        val to = call.request.queryParameters["to"]
        val db = registryService.getTenantDb(email)
        if (db == null) { call.respond(HttpStatusCode.NotFound); return }

        // Page 3 with pageSize 20 gives offset 40, which skips the first two pages.
        val offset = (page - 1) * pageSize
        val items = db.stockUseDao().selectHeadPaged(search, from, to, pageSize, offset)
        val total = db.stockUseDao().countHeadFiltered(search, from, to)
        // A total of 45 with pageSize 20 gives 2.25, which rounds up to 3 pages.
        val totalPages = ceil(total.toDouble() / pageSize).toInt()

        call.respond(PagedResultModel(total.toInt(), pageSize, page, totalPages, items.map { it.toModel() }))
    }
}
