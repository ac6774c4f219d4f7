/*
 * Serves an admin route that rebuilds the book snapshot for the tenant found by the email path
 * parameter, answering 404 when no database exists. It stamps the rebuild with today's date, calls
 * buatUlangSnapshotBuku, logs the result, and returns the date and the returned row count as JSON.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import snr.keikopos.db.maintenance.buatUlangSnapshotBuku

/** Endpoint admin: bangun ulang snapshot buku. */
internal class RoutesInstallRoutesClosure8x3x74x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            // LocalDate.now() uses the server JVM's default time zone, and toString gives the ISO
            // year-month-day form.
            val tanggal = java.time.LocalDate.now().toString()
            val baris = buatUlangSnapshotBuku(db, tanggal)
            println("[Stock] snapshot buku dibuat ulang email=$email tanggal=$tanggal baris=$baris")
            val json = buildJsonObject {
                put("tanggal", JsonPrimitive(tanggal))
                put("baris", JsonPrimitive(baris))
            }
            call.respond(json)
        }
    }
}
