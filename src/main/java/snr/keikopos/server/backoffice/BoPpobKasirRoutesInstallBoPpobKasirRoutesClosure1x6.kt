/*
 * Returns a tenant's prepaid transaction history. It checks the email query parameter, then
 * resolves the tenant database. It reads one snapshot of the DAO's selectAll flow, keeps at most
 * 50 rows in the order the flow yields them, and maps each row to a response item.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.flow.first
import snr.keikopos.server.RegistryService

/** Endpoint riwayat transaksi prabayar (maksimal 50 baris). */
internal class BoPpobKasirRoutesInstallBoPpobKasirRoutesClosure1x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            // An email that is blank after trimming is rejected with 400 before any registry
            // lookup. The body is still an empty history, so clients always get the same shape.
            if (email.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoPpobRiwayatPrabayar(emptyList()))
                return
            }
            val db = registryService.tenant(email)
            // An email that matches no tenant gets 404 with an empty list.
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoPpobRiwayatPrabayar(emptyList()))
                return
            }
            // first() suspends until the flow emits once and then uses only that list. take(50)
            // cuts it without sorting, and a null ref_id falls back to the row id.
            val trx = db.mopulPrepaidDao()
                .selectAll()
                .first()
                .take(50)
                .map { row ->
                    BoPpobRiwayatPrabayarItem(
                        row.ref_id ?: row.id,
                        row.tujuan,
                        row.code,
                        row.status,
                        row.message,
                        row.sn,
                        row.tgl_trx
                    )
                }
            call.respond(BoPpobRiwayatPrabayar(trx))
        }
    }
}
