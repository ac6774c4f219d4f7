/*
 * Soft-deletes one KasKeluar row in the tenant database chosen by the email path parameter. The
 * tenant database comes from RegistryService, a missing tenant or row yields 404, and otherwise a
 * tombstone copy is written through the DAO's upsert before a success map is returned.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Soft-delete KasKeluar berdasarkan id milik tenant `email`.
 * Record yang sudah terhapus tidak diubah lagi.
 */
internal class RoutesInstallRoutesClosure8x3x92x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        // The !! asserts make a request without these path parameters throw instead of responding.
        val email = call.parameters["email"]!!
        val id = call.parameters["id"]!!
        val db = registryService.getTenantDb(email)
        if (db == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }
        val existing = db.kasKeluarDao().selectById(id)
        if (existing == null) {
            // Unlike the missing-tenant 404, this one carries a text body naming the id.
            call.response.status(HttpStatusCode.NotFound)
            call.respond("KasKeluar tidak ada: $id")
            return
        }
        if (existing.isDeleted != 1) {
            // Example: clock 1000 and stored rowVersion 1500 give the tombstone rowVersion 1501.
            val tombstone = existing.copy(
                // rowVersion harus selalu naik, walau jam sistem mundur
                rowVersion = maxOf(System.currentTimeMillis(), existing.rowVersion + 1L),
                isDeleted = 1,
                isSynced = RegistryService.isSyncedMasukHost(email)
            )
            db.kasKeluarDao().upsert(tombstone)
        }
        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))
    }
}
