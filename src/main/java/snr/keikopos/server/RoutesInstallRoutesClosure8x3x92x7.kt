/*
 * Restores a soft-deleted kas keluar record in the tenant database chosen by the email path
 * parameter, answering 404 if the tenant or record is missing and a success map otherwise.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * For a kas keluar that is already soft-deleted, bumps its rowVersion, undeletes it
 * and sets isSynced.
 */
internal class RoutesInstallRoutesClosure8x3x92x7(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val id = call.parameters["id"]!!
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val dao = db.kasKeluarDao()
            val existing = dao.selectById(id)
            if (existing == null) {
                call.response.status(HttpStatusCode.NotFound); call.respond("KasKeluar tidak ada: $id"); return
            }
            // Records that are not deleted are left untouched but still get a success answer, so
            // repeating the call changes nothing.
            if (existing.isDeleted != 0) {
                val now = System.currentTimeMillis()
                // The version always grows, even if the stored value is ahead of the clock: now
                // 1000 with rowVersion 1500 gives 1501.
                val nextVersion = maxOf(now, existing.rowVersion + 1)
                db.kasKeluarDao().upsert(existing.copy(
                    rowVersion = nextVersion, 
                    isDeleted = 0,
                    isSynced = RegistryService.isSyncedMasukHost(email)
                ))
            }
            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("status" to "success"))
        }
    }
}
