/*
 * Handles a push of customer types for one tenant: the email path parameter selects the tenant
 * database, the JSON body is read as a list, each item is stamped, and the whole list is upserted
 * in one call before answering 200.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.CustomerTypeModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x52x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!

            // An unknown email returns 404 before the request body is read.
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            val list = call.receive<List<CustomerTypeModel>>()
            val entity = list.map { ct ->
                val baseEntity = ct.toEntity()
                // The clock is read once per item, so items in one batch can get different
                // rowVersion values.
                baseEntity.copy(
                    rowVersion = System.currentTimeMillis(),
                    // Tandai apakah data berasal dari host MASUK
                    isSynced = RegistryService.isSyncedMasukHost(email)
                )
            }

            db.customerTypeDao().upsert(entity)
            call.respond(HttpStatusCode.OK)
        }
    }
}
