/*
 * Loads the stock opname by id inside dalamTransaksiTulis and upserts a copy with isDraft 0,
 * handing its DAO and the stock DAO to upsertStockOpnamesWithTriggers.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertStockOpnamesWithTriggers

// Route handler: re-saves the tenant's stock opname with one field reset to 0, through the trigger-aware upsert.
class RoutesInstallRoutesClosure8x3x82x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routing: RoutingContext) {
        with(routing) {
            val email = call.parameters["email"]!!
            val id = call.parameters["id"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            dalamTransaksiTulis(db) {
                // An unknown id makes selectById return null, so ?.let skips the upsert and the
                // handler still replies OK.
                db.stockOpnameDao().selectById(id)?.let {
                    // copy keeps every other stored field; the second argument is passed as an
                    // empty list.
                    upsertStockOpnamesWithTriggers(
                        listOf(it.copy(isDraft = 0)),
                        emptyList(),
                        db.stockOpnameDao(),
                        db.stockDao()
                    )
                }
            }
            call.respond(HttpStatusCode.OK)
        }
    }
}
