/*
 * Returns every barang view row from the database of the tenant named by the email path parameter,
 * or 404 when no such tenant database exists.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.v_BarangModel

internal class RoutesInstallRoutesClosure8x3x47x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
                ?: return call.respond(HttpStatusCode.NotFound)

            // The whole view is loaded and sent back as the response body, with no filtering or
            // paging.
            val barang: List<v_BarangModel> = db.barangDao().selectAllVBarang()

            call.respond(barang)
        }
    }
}
