/*
 * Lists one page of journal heads for the tenant named by the email path parameter, filtered by
 * search text and a day range. The page query and the count use the same filters, so countPage
 * agrees with the rows returned.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.ceil
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel
import snr.keikopos.util.DateTimeUtils

internal class RoutesInstallRoutesClosure8x3x85x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email  = call.parameters["email"]!!
        // Missing or non-numeric page and pageSize values fall back to 1 and 20.
        val page     = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
        val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
        val search   = call.request.queryParameters["search"] ?: ""
        val from     = call.request.queryParameters["from"]
        val to       = call.request.queryParameters["to"]

        // An unknown tenant ends the call with 404 before any query runs.
        val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)

        // Page 3 with pageSize 20 skips the first 40 rows.
        val offset  = (page - 1) * pageSize
        // Without a range the whole history up to today is listed
        val fromStr = DateTimeUtils.millisKeAwalHariString(from?.toLongOrNull() ?: 0L)
        val toStr   = DateTimeUtils.millisKeAkhirHariString(to?.toLongOrNull() ?: System.currentTimeMillis())

        val items      = db.jurnalHeadDao().selectPaged(search, fromStr, toStr, pageSize, offset)
        val totalItems = db.jurnalHeadDao().countFiltered(search, fromStr, toStr)
        // Rounds up so that a partial last page still counts: 45 rows at pageSize 20 give 3 pages.
        val totalPages = ceil(totalItems.toDouble() / pageSize).toInt()

        call.respond(PagedResultModel(
            countAll    = totalItems,
            pageSize = pageSize,
            page = page,
            countPage   = totalPages,
            result = items.map { it.toModel() }
        ))
    }
}
