/*
 * Builds one paged listing response for a Ktor route: query parameters supply paging and filters,
 * the tenant database is looked up, then a page query and a count query run with identical
 * filters.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel
import kotlin.math.ceil

// Responds with one page of sales headers of the tenant named by the "email" path parameter.
internal class RoutesInstallRoutesClosure8x3x63(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!

        val query = context.call.request.queryParameters
        // Missing or non-numeric paging values fall back to page 1 and 20 rows.
        val page = query["page"]?.toIntOrNull() ?: 1
        val pageSize = query["pageSize"]?.toIntOrNull() ?: 20
        val search = query["search"] ?: ""
        val from = query["from"]
        val to = query["to"]
        // Only "true", in any letter case, enables void rows.
        val includeVoid = query["includeVoid"]?.toBoolean() ?: false

        val db = registryService.getTenantDb(email)
        if (db == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        val limit = pageSize.toLong()
        // Pages are 1-based, so page 3 with pageSize 20 skips 40 rows.
        val offset = ((page - 1) * pageSize).toLong()

        val entities = db.jualDao()
            .selectHeadPagedVoid(search, from, to, includeVoid, limit, offset)

        val totalCount = db.jualDao()
            .countHeadFilteredVoid(search, from, to, includeVoid)

        // For example, 45 rows at pageSize 20 give ceil(2.25), so 3 pages.
        val totalPages = ceil(totalCount / pageSize.toDouble()).toInt()

        val models = entities.map { jualHead -> jualHead.toModel() }

        context.call.respond(
            PagedResultModel(totalCount.toInt(), pageSize, page, totalPages, models)
        )
    }
}
