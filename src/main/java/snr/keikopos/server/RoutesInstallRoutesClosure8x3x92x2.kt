/*
 * Returns only the number of kasKeluar rows matching the search and from/to filters for the tenant
 * named by the email path parameter, or 404 when the registry holds no database for it.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class RoutesInstallRoutesClosure8x3x92x2(private val registry: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(ctx: RoutingContext) {
        val ownerEmail = ctx.call.parameters["email"]!!
        val search = ctx.call.request.queryParameters["search"] ?: ""
        // Absent dates become empty strings, as in the paged listing.
        val start = ctx.call.request.queryParameters["from"] ?: ""
        val end = ctx.call.request.queryParameters["to"] ?: ""
        val tenantDb = registry.getTenantDb(ownerEmail)
        if (tenantDb == null) {
            ctx.call.respond(HttpStatusCode.NotFound)
            return
        }

        val totalCount = tenantDb.kasKeluarDao().countFiltered(search, start, end)
        ctx.call.respond(totalCount)
    }
}
