/*
 * Handles a back-office request that counts old rows marked as deleted in one store's database. It
 * finds that store's database from the email parameter, gets a map of counts from
 * hitungTombstoneLama, and replies with the total plus the largest counts.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.hitungTombstoneLama
import snr.keikopos.server.RegistryService

internal class BoToolsRoutesInstallBoToolsRoutesClosure1x8(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            // A missing or non-numeric umurHari falls back to 30 days.
            val umur = call.request.queryParameters["umurHari"]?.toIntOrNull() ?: 30
            val db = tenant(registryService, email)
            // If no database matches the email, it responds 404 with a failure body and stops.
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            // The query clamps the age to 1..3650, so 5000 becomes 3650.
            val hasil = db.hitungTombstoneLama(umur.coerceIn(1, 3650))
            val total = hasil.values.sum()
            val s = "$total baris bertanda hapus lebih tua dari $umur hari"
            // Keeps at most 12 non-zero entries, largest first, each as "key: count".
            val list = hasil.entries
                .filter { it.value > 0 }
                .sortedByDescending { it.value }
                .take(12)
                .map { "${it.key}: ${it.value}" }
            call.respond(BoPemeliharaanResponse(pesan = s, rincian = list))
        }
    }
}
