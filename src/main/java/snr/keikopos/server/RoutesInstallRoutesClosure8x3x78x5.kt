/*
 * Restores a soft-deleted debt entry for the tenant found by the email path parameter, then
 * recomputes the balances that depend on it. The tenant database is looked up first. The entry is
 * reactivated only when isDeleted is nonzero, while the supplier recalculation runs either way, so
 * repeating the call still answers success.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure8x3x78x5(
    private val registryService: RegistryService,
    private val sisaAwalStore: SisaAwalStore,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(post: RoutingContext) {
        // Both parameters use !!, so a missing one throws before the try block and bypasses the
        // 500 response below.
        val email = post.call.parameters["email"]!!
        val id = post.call.parameters["id"]!!

        val database = registryService.getTenantDb(email)
        if (database == null) {
            post.call.respond(HttpStatusCode.NotFound)
            return
        }
        try {
            val dao = database.hutangDao()
            val entity = dao.selectById(id)
            if (entity == null) {
                post.call.respond(HttpStatusCode.NotFound)
                return
            }
            // Hutang yang terhapus diaktifkan lagi, lalu sisa tiap faktur beli-nya dihitung ulang.
            if (entity.isDeleted != 0) {
                database.hutangDao().upsert(entity.copy(
                    isDeleted = 0,
                    rowVersion = System.currentTimeMillis(),
                    isSynced = RegistryService.isSyncedMasukHost(email),
                ))
                // Placed after the upsert, so the restored entry is already stored when each
                // invoice's remaining amount is recomputed.
                noFakturDari(listOf(entity)) { it.beliId }.forEach { sisaOtoritatifBeli(database, sisaAwalStore, email, it) }
            }
            // Saldo supplier dihitung ulang bila hutang punya supplier.
            entity.supplier?.let { saldoOtoritatifSupplier(database, sisaAwalStore, email, it) }
            post.call.response.status(HttpStatusCode.OK)
            post.call.respond(mapOf("status" to "success"))
        } catch (e: Exception) {
            e.printStackTrace()
            post.call.response.status(HttpStatusCode.InternalServerError)
            post.call.respond("Error undeleting Hutang: ${e.message}")
        }
    }
}
