package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.ceil
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel

// Lists a tenant's hutang records, paged and filtered by the query parameters.
class RoutesInstallRoutesClosure8x3x78x1(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // The double-bang throws if the route supplies no email path parameter, so the handler
            // relies on the route pattern to provide it.
            val email = call.parameters["email"]!!
            // Missing or non-numeric page and pageSize values fall back to page 1 and 20 rows per
            // page.
            val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
            val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
            val search = call.request.queryParameters["search"] ?: ""
            val from = call.request.queryParameters["from"]
            val to = call.request.queryParameters["to"]

            // An unknown tenant gets 404 before any query runs.
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound); return
            }

            // Pages are 1-based; page 3 with pageSize 20 skips 40 rows.
            val offset = ((page - 1) * pageSize).toLong()
            // Only "true", in any letter case, counts as true; anything else excludes voided
            // records.
            val includeVoid = call.request.queryParameters["includeVoid"]?.toBoolean() ?: false
            val hutang = db.hutangDao().selectPaged(search, from, to, includeVoid, pageSize.toLong(), offset)
            // The count uses the same filters as the page query, so the total matches the rows
            // being paged.
            val total = db.hutangDao().countFiltered(search, from, to, includeVoid)
            // The page count rounds up; a total of 45 at 20 per page gives 3 pages.
            call.respond(PagedResultModel(total.toInt(), pageSize, page, ceil(total.toDouble() / pageSize).toInt(), hutang.map { it.toModel() }))
        }
    }
}
