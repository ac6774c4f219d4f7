/*
 * Reports what changed in one tenant's database after a client cursor. It reads the sync touches
 * past since, maps each to its entity and sequence, and returns them with the current maximum
 * sequence. Missing email or an unknown tenant gets a JSON object with an error key rather than
 * plain text.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.bacaSentuhanSyncSejak
import snr.keikopos.db.maintenance.seqSentuhanSyncMaksimum
import snr.keikopos.models.ChangesResponseModel
import snr.keikopos.models.KanalPerubahanModel

class RoutesInstallRoutesClosure8x3x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val emailTenant = call.parameters["email"]
        if (emailTenant == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "Missing email"))
            return
        }

        // A missing or non-numeric since becomes 0, and a negative one is raised to 0, so
        // since=abc and since=-5 both act as 0.
        val since = call.request.queryParameters["since"]?.toLongOrNull() ?: 0L
        val sinceNormalisasi = since.coerceAtLeast(0L)

        val dbTenant = registryService.getTenantDb(emailTenant)
        if (dbTenant == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(mapOf("error" to "Tenant not found"))
            return
        }

        val kanal = bacaSentuhanSyncSejak(dbTenant, sinceNormalisasi)
        val seqMaks = seqSentuhanSyncMaksimum(dbTenant)

        // The third field compares the normalised cursor with seqMaks, so since 50 against a
        // maximum of 40 gives true, while 40 against 40 gives false.
        call.respond(
            ChangesResponseModel(
                seqMaks,
                kanal.map { KanalPerubahanModel(it.entity, it.seq) },
                // set when the requested cursor is past the newest sequence
                sinceNormalisasi > seqMaks
            )
        )
    }
}
