/*
 * Approves a renewal request named by the "id" route parameter, then extends the matching
 * subscription in the registry. The request is fetched first for its email, tier and duration.
 * Approval must succeed before the registry is written, so a failed approval leaves the
 * subscription untouched.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.*
import io.ktor.server.routing.RoutingContext
import java.time.LocalDateTime

internal class RoutesInstallRoutesClosure4x6(
    private val renewalService: RenewalService,
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val id = call.parameters["id"] ?: return call.respond(HttpStatusCode.BadRequest)
            val req = renewalService.getRequest(id) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(mapOf("error" to "Request tidak ditemukan"))
                return
            }

            // A false result here means the request exists but was not approved; the reply blames
            // a non-pending status.
            val success = renewalService.approveRequest(id)
            if (!success) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(mapOf("error" to "Gagal approve, status bukan pending"))
                return
            }

            // Update subscription di registry
            val expiredDate = LocalDateTime.now().plusDays(req.durasi.toLong()).toString()
            registryService.updateSubscription(req.email, req.tier, expiredDate)

            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("status" to "approved", "message" to "Permintaan disetujui, subscription diperbarui"))
        }
    }
}
