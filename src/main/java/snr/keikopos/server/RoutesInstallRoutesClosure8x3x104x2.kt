/*
 * Saves a POSTed JSON list of production plans into the tenant database found by the email
 * parameter, stamping each plan with the current time before upserting it.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.ProductionPlanModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x104x2(private val registryService: RegistryService) :
    suspend (RoutingContext) -> Unit {
    override suspend operator fun invoke(post: RoutingContext) {
        // The !! throws when email is absent, and since this is outside the try, that error is not
        // caught here.
        val email = post.call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
        // An unknown email gets 404 without the body being read.
        if (db == null) {
            post.call.respond(HttpStatusCode.NotFound)
            return
        }
        try {
            val incomingPlans = post.call.receive<List<ProductionPlanModel>>()
            // Plans are upserted one by one, so a failure partway keeps the earlier rows but still
            // answers 500.
            incomingPlans.forEach { model ->
                val entity = model.toEntity().copy(
                    updatedAt = System.currentTimeMillis()
                )
                db.productionPlanDao().upsert(entity)
            }
            post.call.response.status(HttpStatusCode.OK)
            post.call.respond(mapOf("status" to "success"))

        } catch (e: Exception) {
            post.call.response.status(HttpStatusCode.InternalServerError)
            post.call.respond("Error saving ProductionPlan: ${e.message}")
        }
    }

}
