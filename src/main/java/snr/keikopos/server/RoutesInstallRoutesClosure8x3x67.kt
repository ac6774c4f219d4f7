/*
 * Serves one page of a tenant's filtered rows: it reads the email path parameter and the query
 * filters, then fetches that page and the matching total count from the tenant's database, and
 * answers with a paged result. It responds 404 when the registry returns no database for the
 * email.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel
import kotlin.math.ceil

internal class RoutesInstallRoutesClosure8x3x67(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(p1: RoutingContext) {
        val email = p1.call.parameters["email"]!!
        // Missing or unparsable page and pageSize values fall back to 1 and 20.
        val page = p1.call.request.queryParameters["page"]?.toIntOrNull() ?: 1
        val pageSize = p1.call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
        val search = p1.call.request.queryParameters["search"] ?: ""
        val from = p1.call.request.queryParameters["from"]
        val to = p1.call.request.queryParameters["to"]
        val includeVoid = p1.call.request.queryParameters["includeVoid"]?.toBoolean() ?: false

        registryService.getTenantDb(email)?.let { db ->
            val offset = (page - 1) * pageSize

            val items = db.beliDao().selectHeadPagedVoid(search, from, to, includeVoid, pageSize.toLong(), offset.toLong())

            val total = db.beliDao().countHeadFilteredVoid(search, from, to, includeVoid)

            // The division rounds up so a partial last page still counts: a total of 41 with
            // pageSize 20 gives 3 pages.
            val totalPages = ceil(total.toDouble() / pageSize).toInt()

            p1.call.respond(PagedResultModel(total.toInt(), pageSize, page, totalPages, items.map { it.toModel() }))
        } ?: p1.call.respond(HttpStatusCode.NotFound)
    }

}
