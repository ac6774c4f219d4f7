/*
 * Serves a batch push of ReturJual transactions for the tenant named by the email parameter,
 * answering 404 when that tenant has no database. Each received DTO is applied in order through
 * terapkanPushReturJual, then a success map is returned; any exception is printed and sent back as
 * a 500 with its message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.ReturJualTransactionDto

internal class RoutesInstallRoutesClosure8x3x76x5(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(post: RoutingContext) {
        val call = post.call
        // A missing email throws here, outside the try, so it gets no 500 reply.
        val email = call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
        if (db == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }
        try {
            val list = call.receive<List<ReturJualTransactionDto>>()
            list.forEach { dto ->
                val syncedMasukHost = RegistryService.isSyncedMasukHost(email)
                terapkanPushReturJual(db, dto, syncedMasukHost)
            }
            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("status" to "success"))
        } catch (e: Exception) {
            e.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error saving ReturJual Batch: ${e.message}")
        }
    }
}
