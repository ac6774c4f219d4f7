/*
 * Serves one page of a tenant's stock opname records, filtered by search text, optional from/to
 * bounds and a void flag. Paging comes from query parameters, and a matching count gives the page
 * total. Responds 404 when the email has no tenant database.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.ceil
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x82x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            // A missing or non-numeric page gives 1, and pageSize likewise gives 20.
            val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
            val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
            val search = call.request.queryParameters["search"] ?: ""
            val from = call.request.queryParameters["from"]
            val to = call.request.queryParameters["to"]

            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            // The offset skips the earlier pages, so page 3 with pageSize 20 gives offset 40.
            val offset = (page - 1) * pageSize
            // toBoolean is true only for "true" in any letter case; any other value gives false.
            val includeVoid = call.request.queryParameters["includeVoid"]?.toBoolean() ?: false

            val list = db.stockOpnameDao().selectPaged(search, from, to, includeVoid, pageSize.toLong(), offset.toLong())
            // The count uses the same filters as the page query, so totalItems matches the list
            // across all pages.
            val totalItems = db.stockOpnameDao().countFiltered(search, from, to, includeVoid)
            // This rounds up so a partial last page counts: 45 items at 20 per page gives
            // ceil(2.25) = 3.
            val totalPages = ceil(totalItems.toDouble() / pageSize).toInt()
            val models = list.map { it.toModel() }
            val pagedResult = PagedResultModel(
                totalItems.toInt(),
                pageSize,
                page,
                totalPages,
                models
            )
            call.respond(pagedResult)
        }
    }
}
