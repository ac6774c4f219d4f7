/*
 * Handles a request that stores a list of connected accounts in the tenant database found by the
 * email path parameter. An unknown tenant gets 404, and any failure while reading or saving the
 * body gets 500 with the exception message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.ConnectedAccountModel
import snr.keikopos.models.toEntity

/**
 * Saves a batch of connected accounts sent for the tenant named by the "email" path parameter.
 */
internal class RoutesInstallRoutesClosure8x3x91x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(post: RoutingContext) {
        // The `!!` runs before the try block, so a missing parameter throws here rather than
        // producing the 500 response.
        val email = post.call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
        if (db == null) {
            post.call.respond(HttpStatusCode.NotFound)
            return
        }
        try {
            val list = post.call.receive<List<ConnectedAccountModel>>()
            val now = System.currentTimeMillis()
            // Every row in the batch gets the same rowVersion timestamp, and all rows share one
            // isSynced flag, which depends only on the tenant email.
            db.connectedAccountDao().upsertAll(list.map { it.toEntity().copy(rowVersion = now, isSynced = RegistryService.isSyncedMasukHost(email)) })
            post.call.response.status(HttpStatusCode.OK)
            post.call.respond(mapOf("status" to "success"))
        } catch (e: Exception) {
            e.printStackTrace()
            post.call.response.status(HttpStatusCode.InternalServerError)
            post.call.respond("Error saving ConnectedAccount Batch: ${e.message}")
        }
    }
}
