/*
 * Saves one production payment into the database of the tenant named by the email path parameter.
 * It finds that database through the registry service, reads the payment from the request body,
 * stamps it with the current time and upserts it. An unknown tenant gets 404, and any failure
 * while receiving or saving the payment gets 500 with the exception message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.ProductionPaymentModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x100x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
            ?: return call.respond(HttpStatusCode.NotFound)

        try {
            val payment = call.receive<ProductionPaymentModel>()
            val dao = db.productionPaymentDao()
            // The server's clock overrides any updatedAt the client sent, so every saved row shows
            // when this server last wrote it.
            val entity = payment.toEntity().copy(updatedAt = System.currentTimeMillis())
            dao.upsert(entity)

            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("status" to "success"))
        } catch (e: Exception) {
            // Kirim respons error ke klien.
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error saving ProductionPayment: ${e.message}")
        }
    }
}
