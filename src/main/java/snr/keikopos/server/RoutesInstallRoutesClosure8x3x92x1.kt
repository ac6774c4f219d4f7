/*
 * Serves one page of kasKeluar rows for the tenant whose email is in the path: it answers 404 when
 * the registry has no database, otherwise queries the page and a total count with identical
 * filters and returns both in a PagedResultModel.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.ceil
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel

class RoutesInstallRoutesClosure8x3x92x1(private val registry: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(ctx: RoutingContext) {
        val ownerEmail = ctx.call.parameters["email"]!!
        // Missing or non-numeric values fall back to page 1 and 20 per page.
        val page = ctx.call.request.queryParameters["page"]
            ?.toIntOrNull() ?: 1
        val pageSize = ctx.call.request.queryParameters["pageSize"]
            ?.toIntOrNull() ?: 20
        val search = ctx.call.request.queryParameters["search"] ?: ""
        val from = ctx.call.request.queryParameters["from"]
        val to = ctx.call.request.queryParameters["to"]
        val tenantDb = registry.getTenantDb(ownerEmail)
        if (tenantDb == null) {
            ctx.call.respond(HttpStatusCode.NotFound)
            return
        }
        // Page is 1-based: page 3 with pageSize 20 skips 40 rows.
        val offset = (page - 1) * pageSize
        val kasKeluar = tenantDb.kasKeluarDao()
            .selectPaged(search = search, startDate = from ?: "", endDate = to ?: "", limit = pageSize, offset = offset)
        val totalCount = tenantDb.kasKeluarDao().countFiltered(search = search, startDate = from ?: "", endDate = to ?: "")
        // Rounds up so a partial last page counts: 41 rows at 20 per page gives 3.
        val totalPage = ceil(totalCount.toDouble() / pageSize).toInt()
        val list = kasKeluar.map { it.toModel() }
        ctx.call.respond(
            PagedResultModel(
                countAll = totalCount,
                pageSize = pageSize,
                page = page,
                countPage = totalPage,
                result = list
            )
        )

    }
}
