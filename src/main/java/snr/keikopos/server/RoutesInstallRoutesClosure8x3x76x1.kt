/*
 * Serves one page of a tenant's sales-return headers. It reads the page size, the page number and
 * the filter query parameters, falling back to defaults when they are missing. Then it resolves
 * the tenant database and fetches both the page rows and the total count using the same search,
 * date range and void filters. It wraps the count, the paging values and the mapped rows in a
 * PagedResultModel.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.ceil
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel

// Responds with one page of a tenant's sales-return headers, filtered by search text and date range.
internal class RoutesInstallRoutesClosure8x3x76x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) = with(routingContext) {
        val email = call.parameters["email"]!!
        // A missing or non-numeric page becomes 1, and the same applies to pageSize, which becomes
        // 20.
        val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
        val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
        val search = call.request.queryParameters["search"]
            ?: ""
        // The from and to parameters may be null and are passed unchanged to the queries.
        val from = call.request.queryParameters["from"]
        val to = call.request.queryParameters["to"]

        val db = registryService.getTenantDb(email)
        if (db == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }

        // The offset skips the earlier pages, so page 3 with pageSize 20 gives offset 40.
        val offset = (page - 1) * pageSize
        // Kotlin's toBoolean is true only for the text "true" in any letter case, so any other
        // value yields false.
        val includeVoid = call.request.queryParameters["includeVoid"]?.toBoolean() ?: false
        val dao = db.returJualDao()

        val items = dao.selectHeadPaged(
            search,
            from,
            to,
            includeVoid,
            pageSize.toLong(),
            offset.toLong()
        )

        val total = db.returJualDao().countHeadFiltered(search, from, to, includeVoid)
        // The count is rounded up so a partial last page still counts, so 45 rows with pageSize 20
        // give 3 pages.
        val totalPages = ceil(total.toDouble() / pageSize).toInt()

        val list = items.map { it.toModel() }

        val result = PagedResultModel(
            total.toInt(),
            pageSize,
            page,
            totalPages,
            list
        )

        call.respond(result)
    }
}
