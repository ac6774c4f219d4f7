/*
 * Returns the variants of one item, looked up by the kode path parameter in the database of the
 * tenant named by the email path parameter, as client models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toVarianModel

/** Kirim daftar varian untuk kode barang yang diminta */
internal class RoutesInstallRoutesClosure8x3x49x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val kode  = call.parameters["kode"]!!
            // Both path parameters are read with !!, so a missing one throws before this lookup.
            // An unknown tenant gets 404.
            val db = registryService.getTenantDb(email) ?: run { call.respond(HttpStatusCode.NotFound); return }
            // Each variant row is converted with toVarianModel, and the whole list is sent as the
            // response.
            call.respond(db.barangVarianDao().selectByBarang(kode).map { it.toVarianModel() })
        }
    }
}
