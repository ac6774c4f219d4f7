/*
 * Stores a tenant's label queue: the email path parameter selects the tenant database, and each
 * model in the JSON list body is converted and stamped before the whole list is stored in one DAO
 * call.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.LabelQueueModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x15x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) = with(context) {
        val email = call.parameters["email"]!!
        // An unknown tenant gets 404 before the body is read.
        val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
        val queueRequest = call.receive<List<LabelQueueModel>>()
        db.labelQueueDao().upsertAll(queueRequest.map {
           // The client's rowVersion and isSynced values are replaced, and each item reads the
           // clock separately.
           it.toEntity().copy(
                rowVersion = System.currentTimeMillis(),
               isSynced = RegistryService.isSyncedMasukHost(email)
            )
        })
        call.respond(HttpStatusCode.OK)
    }
}
