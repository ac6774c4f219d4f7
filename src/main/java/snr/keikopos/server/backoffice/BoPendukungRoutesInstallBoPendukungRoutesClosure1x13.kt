/*
 * Resolves a store database from the trimmed "email" query parameter and responds with its bound
 * devices as BoDeviceItem rows. A blank email gets BadRequest and an unresolved database gets
 * NotFound, both with a BoAksiResponse.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Lists the bound devices of the store given by the "email" query parameter.
 */
class BoPendukungRoutesInstallBoPendukungRoutesClosure1x13(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext): Unit = with(context) {
        // A missing parameter becomes empty, and trimming makes a whitespace-only value count as
        // blank too.
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        if (email.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Email toko wajib diisi"))
            return
        }
        // Because run is inline, the return inside it leaves invoke entirely, so nothing after
        // this runs once NotFound is sent.
        val db = installBoPendukungRoutesTenant(registryService, email) ?: run {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val daoDevice = db.boundedDeviceDao()
        // termasukTerhapus(call) picks between the two DAO queries; each row's isDeleted flag is
        // sent either way.
        val rows = if (termasukTerhapus(call)) daoDevice.selectAfter(0L) else daoDevice.selectAll()
        call.respond(rows.map { BoDeviceItem(it.id, it.deviceId, it.terminalId, it.deviceName, it.hardwareId, it.isAuthorized, it.isDeleted) })
    }
}
