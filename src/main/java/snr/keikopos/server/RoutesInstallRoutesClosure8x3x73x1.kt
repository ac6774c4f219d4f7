/*
 * Returns one page of a tenant's biayaOperasional rows, filtered by search text and optional from
 * and to values, in a PagedResultModel that also carries the total count and page count.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.ceil
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x73x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.parameters["email"]!!
        // Missing or non-numeric page and pageSize default to 1 and 20.
        val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
        val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
        val search = call.request.queryParameters["search"] ?: ""
        val from = call.request.queryParameters["from"]
        val to = call.request.queryParameters["to"]
        val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
        // Pages start at 1, so page 3 with pageSize 20 skips 40 rows.
        val offset = (page - 1) * pageSize
        val items = db.biayaOperasionalDao().selectPaged(search, from, to, pageSize, offset)
        val total = db.biayaOperasionalDao().countFiltered(search, from, to).toLong()
        // Rounds up so a partial last page still counts: 45 rows at 20 per page give 3 pages.
        val totalPages = ceil(total.toDouble() / pageSize).toInt()
        call.respond(PagedResultModel(total.toInt(), pageSize, page, totalPages, items.map { it.toModel() }))
    }
}
