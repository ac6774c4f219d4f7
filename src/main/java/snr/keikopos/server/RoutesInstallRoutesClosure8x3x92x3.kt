/*
 * Saves one KasKeluar entry for the tenant named by the "email" path parameter. It finds that
 * tenant's database, reads the request body, turns its entry into an entity, stamps it, and
 * upserts it.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.KasKeluarTransactionDto
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x92x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing "email" parameter throws here, outside the try, so the 500 handler does
            // not answer it.
            val email = call.parameters["email"]!!
            val appDb = registryService.getTenantDb(email)
            // An unknown tenant gets 404 before the body is read.
            if (appDb == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            try {
                // 1. Terima Data
                val request = call.receive<KasKeluarTransactionDto>()

                val kasKeluarDao = appDb.kasKeluarDao()

                // 2. Konversi DTO ke Entity
                val entityToSave = request.entry.toEntity()

                // [LOGIC KUNCI]: Cek Host
                val isServer = RegistryService.isSyncedMasukHost(email)

                // copy keeps every field from the request except these two; rowVersion becomes the
                // save time in epoch milliseconds.
                val finalEntry = entityToSave.copy(
                    rowVersion = System.currentTimeMillis(),
                    // Jika ini Server, anggap data sinkron (true).
                    isSynced = isServer
                )

                // 3. UPSERT (Replace jika ID sama, Insert jika baru)
                kasKeluarDao.upsert(finalEntry)

                call.response.status(HttpStatusCode.OK)
                call.respond(mapOf("status" to "success"))

            } catch (e: Exception) {
                // Failures in receiving, converting or upserting all end here and return 500 with
                // the exception message.
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving KasKeluar: ${e.message}")
            }
        }
    }
}
