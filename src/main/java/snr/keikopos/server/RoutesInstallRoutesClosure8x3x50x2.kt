package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toUnitModel

/** GET handler: looks up a tenant's barang unit by its barcode. */
class RoutesInstallRoutesClosure8x3x50x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The !! throws when the route lacks an email or barcode parameter, so both must be
            // path parameters.
            val email   = call.parameters["email"]!!
            val barcode = call.parameters["barcode"]!!
            // An email with no tenant database gets a bare 404 before any lookup; a barcode with
            // no matching unit gets a 404 with the text "Unit not found".
            val db = registryService.getTenantDb(email)
                ?: return call.respond(HttpStatusCode.NotFound)
            val unit = db.barangUnitDao().selectByBarcode(barcode)
            if (unit != null) call.respond(unit.toUnitModel())
            else { call.response.status(HttpStatusCode.NotFound); call.respond("Unit not found") }
        }
    }
}
