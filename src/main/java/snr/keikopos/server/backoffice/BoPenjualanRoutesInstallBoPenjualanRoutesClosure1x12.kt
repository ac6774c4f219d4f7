/*
 * Verifies a supervisor for a store as a suspend handler over a RoutingContext. It reads the
 * caller's email, finds that email's tenant database, decodes the JSON body, checks the
 * credentials through the user DAO and then checks the user's level. Each failed check sends one
 * response and returns, so a step runs only after every earlier check passes.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.server.RegistryService

/**
 * Handler POST verifikasi supervisor: cek username/password lalu level user di database toko milik email pemanggil.
 */
internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x12(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = emailDariCall(this)
            if (email.isBlank()) {
                respondGagal(this, "email wajib diisi")
                return
            }
            // A null tenant ends the request with NotFound before the body is read.
            val database = installBoPenjualanRoutesTenant(registryService, email)
            if (database == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoPenjualanAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }

            // Body kosong atau tidak valid dianggap tidak ada.
            val req = try {
                // Any exception from reading or decoding, such as malformed JSON, becomes null and
                // takes the same path as a blank body.
                val teks = call.receiveText()
                if (teks.isBlank()) null else boJson.decodeFromString<BoPenjualanVerifySupervisorRequest>(teks)
            } catch (_: Exception) { null }
            if (req == null) {
                respondGagal(this, "Payload tidak lengkap")
                return
            }

            val dao = database.userDao()
            val user = dao.validateUser(req.username, req.password)
            if (user == null) {
                // The status is set before respond, so the failure body is sent with 401.
                call.response.status(HttpStatusCode.Unauthorized)
                call.respond(BoPenjualanVerifySupervisorResponse(false, "Username atau password supervisor salah"))
                return
            }

            // Hanya ADMIN / SUPERVISOR / EDITING yang punya hak verifikasi.
            val level = user.level?.uppercase() ?: ""
            // The level is upper-cased first, so "supervisor" also passes, while a null level
            // becomes empty and gets Forbidden.
            val punyaHak = level == "ADMIN" || level == "SUPERVISOR" || level == "EDITING"
            if (!punyaHak) {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(BoPenjualanVerifySupervisorResponse(false, "User tidak punya hak verifikasi supervisor"))
                return
            }

            call.respond(BoPenjualanVerifySupervisorResponse(true, "Terverifikasi", user.userId, user.userName))
        }
    }
}
