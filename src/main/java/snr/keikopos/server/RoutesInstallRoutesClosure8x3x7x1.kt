/*
 * Receives a JSON list of SaldoAkun models for one tenant and writes them all in one batch upsert,
 * with no version check and no per-row report; the caller gets only 200 OK.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.SaldoAkunModel
import snr.keikopos.models.toEntity

// Handles a batch push of SaldoAkun rows for the tenant named by the "email" parameter.
internal class RoutesInstallRoutesClosure8x3x7x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) { call.respond(HttpStatusCode.NotFound); return }

            val saldoAkuns = call.receive<List<SaldoAkunModel>>()
            // Each row's isSynced flag is overwritten with the value
            // RegistryService.isSyncedMasukHost returns for this email.
            db.saldoAkunDao().upsertBatch(saldoAkuns.map { it.toEntity().copy(isSynced = RegistryService.isSyncedMasukHost(email)) })
            call.respond(HttpStatusCode.OK)
        }
    }
}
