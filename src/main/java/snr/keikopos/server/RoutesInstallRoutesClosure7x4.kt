/*
 * Handles a request that changes a tenant's subscription and answers with the tenant's refreshed
 * data. The JSON body is read as a string map, and its three fields are checked one at a time. The
 * subscription is then updated through registryService, and only after that is the license token
 * refreshed.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Update langganan tenant, lalu kirim data tenant dengan token lisensi baru.
 *
 * Body JSON:
 *   {
 *     "email": "...",      // subscription email tenant
 *     "type": "...",       // tipe paket baru
 *     "expired": "..."     // masa berlaku baru
 *   }
 */
internal class RoutesInstallRoutesClosure7x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(post: RoutingContext) {
        val req     = post.call.receive<Map<String, String>>()
        // A missing field sends 400 and returns at once, so later checks and the update are
        // skipped. If email and type are both absent, only the email message is sent.
        val email   = req["email"]   ?: run {
            post.call.response.status(HttpStatusCode.BadRequest)
            post.call.respond(mapOf("message" to "Email diperlukan"))
            return
        }
        val type    = req["type"]    ?: run {
            post.call.response.status(HttpStatusCode.BadRequest)
            post.call.respond(mapOf("message" to "Type diperlukan"))
            return
        }
        val expired = req["expired"] ?: run {
            post.call.response.status(HttpStatusCode.BadRequest)
            post.call.respond(mapOf("message" to "Expired diperlukan"))
            return
        }

        // Nothing checks beforehand that the tenant exists, so an unknown email shows up only as a
        // null refresh result.
        registryService.updateSubscription(email, type, expired)

        // Regenerate token setelah update
        val refreshed = registryService.refreshLicenseToken(email)

        // A 404 here comes after updateSubscription has already run.
        if (refreshed != null) {
            post.call.response.status(HttpStatusCode.OK)
            post.call.respond(refreshed)
        } else {
            post.call.response.status(HttpStatusCode.NotFound)
            post.call.respond(mapOf("message" to "Tenant tidak ditemukan"))
        }
    }
}
