/*
 * Serves one page of returBeliDao head rows for the tenant named by the email path parameter,
 * filtered by search text, optional from/to dates and a void flag. The tenant database comes from
 * RegistryService, and an unknown tenant gets 404. The paged select and the count take the same
 * filters, so the page and the totals in PagedResultModel describe the same rows.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.ceil
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x77x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The !! throws when the email path parameter is absent.
            val email = call.parameters["email"]!!

            // Missing or non-numeric values fall back to page 1 and 20 rows per page.
            val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
            val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
            val search = call.request.queryParameters["search"] ?: ""
            val fromDate = call.request.queryParameters["from"]
            val toDate = call.request.queryParameters["to"]

            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            // Pages are 1-based: page 3 with pageSize 20 skips 40 rows.
            val offset = (page - 1) * pageSize
            // Only the text true, in any letter case, turns includeVoid on; any other value leaves
            // it false.
            val includeVoid = call.request.queryParameters["includeVoid"]?.toBoolean() ?: false

            val returHeads = db.returBeliDao().selectHeadPaged(
                q = search,
                fromDate = fromDate,
                toDate = toDate,
                includeVoid = includeVoid,
                limit = pageSize.toLong(),
                offset = offset.toLong()
            )

            val total = db.returBeliDao().countHeadFiltered(
                q = search,
                fromDate = fromDate,
                toDate = toDate,
                includeVoid = includeVoid
            )

            // Rounds up so a partial last page counts: 45 rows at 20 per page gives 3 pages.
            val totalPages = ceil(total.toDouble() / pageSize).toInt()

            call.respond(
                PagedResultModel(
                    countAll = total.toInt(),
                    pageSize = pageSize,
                    page = page,
                    countPage = totalPages,
                    result = returHeads.map { it.toModel() }
                )
            )
        }
    }
}
