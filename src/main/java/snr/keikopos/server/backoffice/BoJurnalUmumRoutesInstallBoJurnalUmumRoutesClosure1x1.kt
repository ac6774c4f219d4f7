/*
 * Answers a route request for the screen's initial data. It checks the caller's email, then looks
 * up a store database for it through registryService. On success it replies with a default date
 * range and every account's code and name. Each error path sets the status before responding and
 * then returns.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import snr.keikopos.server.RegistryService

internal class BoJurnalUmumRoutesInstallBoJurnalUmumRoutesClosure1x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailPbDariCall(call)
            // A blank email ends the request with 400 and success = false, before any database
            // lookup.
            if (email.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoJurnalUmumInitResponse(success = false, message = "email wajib diisi"))
                return
            }
            // A null lookup result means no store database exists for this email, which yields
            // 404.
            val db = installBoJurnalUmumRoutesTenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoJurnalUmumInitResponse(success = false, message = "Database toko tidak ditemukan"))
                return
            }

            // Default range: first day of the current month up to today.
            val today = LocalDate.now()
            // LocalDate.now() uses the server's default time zone, and toString gives ISO
            // yyyy-MM-dd, so on the 15th the range runs from the 1st to the 15th.
            val defaultDari = today.withDayOfMonth(1).toString()
            val defaultSampai = today.toString()
            // Keeps only code and name, in the order the DAO returns the rows.
            val akun = db.akunDao().selectAllList().map { BoJurnalUmumAkunRow(it.kodeAkun, it.nama) }
            call.respond(
                BoJurnalUmumInitResponse(
                    success = true,
                    defaultDari = defaultDari,
                    defaultSampai = defaultSampai,
                    akun = akun,
                )
            )
        }
    }
}
