/*
 * Rejects a renewal request named by the "id" route parameter, answering 400 when the id is absent
 * or rejection fails, and 200 otherwise.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.*
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure4x7(
    private val renewalService: RenewalService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val id = call.parameters["id"] ?: return call.respond(HttpStatusCode.BadRequest)
            // No lookup comes before this call, so every false result, whatever its cause, gets
            // the same 400 "Gagal reject" reply.
            val success = renewalService.rejectRequest(id)
            if (!success) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(mapOf("error" to "Gagal reject"))
                return
            }
            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("status" to "rejected", "message" to "Permintaan ditolak"))
        }
    }
}
