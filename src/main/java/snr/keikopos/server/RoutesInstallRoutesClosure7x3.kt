/*
 * Handles a master-password reset request. It reads email, code and new password from the request
 * body and checks a rate-limit key derived from the email before any OTP check. Failed checks are
 * recorded against that key. On success it clears the key, hashes the new password with BCrypt and
 * stores it through the registry service. The rate limiter is shared across requests, so counts
 * for one email build up over many calls.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import org.mindrot.jbcrypt.BCrypt
import snr.keikopos.models.GenericResponse

// Resets the master password after OTP verification, with lockout on repeated failed attempts.
internal class RoutesInstallRoutesClosure7x3(
    private val rateLimiter: RateLimiter,
    private val otpService: OtpService,
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // Missing fields become empty strings through orEmpty, so a request without an email or
        // code still goes through the limiter and OTP check instead of failing here.
        val req = context.call.receive<Map<String, String>>()
        val email = req["email"].orEmpty()
        val code = req["code"].orEmpty()
        val newPassword = req["newPassword"].orEmpty()

        val kunciVerifikasi = BatasPralogin.kunciVerifikasiOtp(email)

        // The limiter is checked before verifyOtp, so an email that is locked out cannot keep
        // trying codes.
        if (!rateLimiter.boleh(
                kunciVerifikasi,
                BatasPralogin.VERIFIKASI_OTP_BATAS,
                BatasPralogin.VERIFIKASI_OTP_JENDELA_MS
            )
        ) {
            // coerceAtLeast(1) keeps the remaining wait positive, so Retry-After is never built
            // from zero or a negative value.
            val sisa = rateLimiter.sisaLockoutMs(kunciVerifikasi).coerceAtLeast(1L)
            val retryDetik = BatasPralogin.retryAfterDetik(sisa)
            context.call.response.header("Retry-After", retryDetik.toString())
            context.call.response.status(HttpStatusCode.TooManyRequests)
            context.call.respond(
                GenericResponse(
                    false,
                    BatasPralogin.pesanTunggu(sisa),
                    retryDetik.toInt()
                )
            )
            return
        }

        if (!otpService.verifyOtp(email, code)) {
            // Only failed verifications are recorded here, with the same limit and window as the
            // check above plus the lockout length.
            rateLimiter.catat(
                kunciVerifikasi,
                BatasPralogin.VERIFIKASI_OTP_BATAS,
                BatasPralogin.VERIFIKASI_OTP_JENDELA_MS,
                BatasPralogin.VERIFIKASI_OTP_LOCKOUT_MS
            )
            rateLimiter.bersihkanKedaluwarsa(BatasPralogin.SIMPAN_AKTIF_MS)
            context.call.response.status(HttpStatusCode.BadRequest)
            context.call.respond(mapOf("message" to "OTP tidak valid"))
            return
        }

        // The reset runs right after a correct OTP and before the update, so the counter is
        // cleared even if the update then fails.
        rateLimiter.reset(kunciVerifikasi)
        // gensalt makes a new random salt on each call, so the same password gives a different
        // stored hash each time.
        val hashed = BCrypt.hashpw(newPassword, BCrypt.gensalt())
        val success = registryService.updateMasterPassword(email, hashed)

        if (success) {
            context.call.response.status(HttpStatusCode.OK)
            context.call.respond(GenericResponse(true))
        } else {
            // A false result from updateMasterPassword is reported as 404 Not Found.
            context.call.response.status(HttpStatusCode.NotFound)
            context.call.respond(mapOf("message" to "Gagal update password"))
        }
    }
}
