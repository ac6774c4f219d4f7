/*
 * Accepts a renewal request, turning a missing or unparseable field into a 400 reply and a valid
 * one into a submission. The tenant's current tier is found by email and passed along as tierFrom,
 * and the reply carries the new request's id and status.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

// Route handler that validates a renewal request and submits it for the tenant's current tier.
internal class RoutesInstallRoutesClosure4x2(
    private val registryService: RegistryService,
    private val renewalService: RenewalService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // Every field is read from one string-valued map, so numeric fields are parsed below.
        val req = call.receive<Map<String, String>>()
        // Checks run in order email, tier, durasi, total, and the first failure returns, so one
        // error is reported.
        val email = req["email"] ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "Email diperlukan"))
            return
        }
        val tier = req["tier"] ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "Tier diperlukan"))
            return
        }
        // "12" gives 12; "1.5" or "abc" gives null and a 400.
        val durasi = req["durasi"]?.toIntOrNull() ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "Durasi invalid"))
            return
        }
        val total = req["total"]?.toDoubleOrNull() ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "Total invalid"))
            return
        }
        val catatan = req["catatan"].orEmpty()
        val bukti = req["bukti"].orEmpty()

        val tenant = registryService.getByEmail(email)
        // An unknown email still submits, with tierFrom empty.
        val tierFrom = tenant?.type ?: ""

        val result = renewalService.submitRequest(
            email,
            tier,
            durasi,
            total,
            catatan,
            bukti,
            tierFrom
        )

        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf(
            "id" to result.id,
            "status" to result.status,
            "message" to "Permintaan perpanjangan terkirim"
        ))
    }
}
