/*
 * Serves one page of kasMasukDao rows for the tenant named by the email path parameter, filtered
 * by search and an optional from/to range. It answers with a PagedResultModel that also carries
 * the overall match count and page count.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x93x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The !! throws if the route supplies no email parameter.
            val email = call.parameters["email"]!!

            // Missing or non-numeric page and pageSize fall back to 1 and 20, so page 3 with
            // pageSize 20 gives offset 40.
            val page     = call.request.queryParameters["page"]?.toIntOrNull()     ?: 1
            val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
            val search   = call.request.queryParameters["search"] ?: ""
            val from     = call.request.queryParameters["from"]
            val to       = call.request.queryParameters["to"]
            val offset   = (page - 1) * pageSize

            // An unknown tenant gets 404 and the handler stops here.
            val db = registryService.getTenantDb(email)
                ?: return call.respond(HttpStatusCode.NotFound)

            // Both queries get the same filters, with an absent from or to passed as an empty
            // string, so the total matches the paged rows.
            val items = db.kasMasukDao().selectPaged(search, from ?: "", to ?: "", pageSize, offset)
            val total = db.kasMasukDao().countFiltered(search, from ?: "", to ?: "")
            // Rounds up, so 45 rows at pageSize 20 gives 3 pages.
            val totalPages = Math.ceil(total.toDouble() / pageSize).toInt()

            val result = PagedResultModel(
                countAll    = total,
                pageSize    = pageSize,
                page        = page,
                countPage   = totalPages,
                result      = items.map { it.toModel() }
            )
            call.respond(result)
        }
    }
}
