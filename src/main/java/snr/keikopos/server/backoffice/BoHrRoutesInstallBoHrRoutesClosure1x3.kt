/*
 * Soft-deletes one employee of a store for a back-office call: the body's email picks the tenant
 * database and its id picks the row. Either lookup failing ends with 404 and a false result.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.max
import snr.keikopos.server.RegistryService

internal class BoHrRoutesInstallBoHrRoutesClosure1x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoIdRequest>()
            // The email is trimmed first; null means no store database matched.
            val db = installBoHrRoutesTenant(registryService, req.email.trim())
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val dao = db.karyawanDao()
            // The found row is copied with a version of max(clock, old + 1), so a row at 1500 read
            // with the clock at 1000 becomes 1501.
            val baris = dao.selectById(req.id)
            if (baris == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Karyawan tidak ditemukan"))
                return
            }
            // Soft delete: the row is kept and flagged, with a newer row version.
            db.karyawanDao().upsert(
                baris.copy(
                    aktif = 0,
                    dihapus = 1,
                    rowVersion = max(System.currentTimeMillis(), baris.rowVersion + 1),
                ),
            )
            call.respond(BoAksiResponse(true, "Karyawan dihapus"))
        }
    }
}
