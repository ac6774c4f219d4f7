/*
 * Returns every production result row of the tenant named by the email path parameter as models,
 * or 404 when no tenant database is found.
 */
package snr.keikopos.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.http.HttpStatusCode
import snr.keikopos.models.toModel

class RoutesInstallRoutesClosure8x3x99x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if(db!=null){
                // Loads the whole table with no paging or filtering, then maps each row.
                val items= db.productionResultDao().selectAllList()
                call.respond(items.map{ it.toModel() })
            }else{
                call.respond(HttpStatusCode.NotFound)
            }
        }
    }
}
