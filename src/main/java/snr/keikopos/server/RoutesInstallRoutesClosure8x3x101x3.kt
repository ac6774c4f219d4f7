/*
 * Saves one ProductionJaminan record into the database of the tenant named by the email parameter.
 * The request body is read as a model, converted to an entity stamped with the server's current
 * time and upserted through the tenant's DAO.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.ProductionJaminanModel
import snr.keikopos.models.toEntity

/**
 * POST handler that saves a ProductionJaminanModel for the tenant given by the "email" parameter.
 * Body: ProductionJaminanModel
 * Response: { "status": "success" }
 */
class RoutesInstallRoutesClosure8x3x101x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        // An unknown tenant ends the call with 404 before the body is read.
        val db = registryService.getTenantDb(email) ?: run { context.call.respond(HttpStatusCode.NotFound); return }
        try {
            val model = context.call.receive<ProductionJaminanModel>()
            val dao = db.productionJaminanDao()
            // Set updatedAt to current time
            val entity = model.toEntity().copy(updatedAt = System.currentTimeMillis())
            dao.upsert(entity)
            context.call.respond(HttpStatusCode.OK, mapOf("status" to "success"))
        } catch (e: Exception) {
            // Any failure while reading the body, converting or saving is answered with 500 and
            // the exception's message.
            context.call.respond(HttpStatusCode.InternalServerError, "Error saving ProductionJaminan: ${e.message}")
        }
    }
}
