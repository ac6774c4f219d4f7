/*
 * Handles a backoffice master password reset. It reads the request, checks a per-email rate limit,
 * verifies the OTP, then stores a bcrypt hash of the new password. One limiter key derived from
 * the trimmed email links the steps: it is checked first, recorded on each wrong code, and reset
 * after a correct one. The class itself is the suspend route handler, run once per request.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import org.mindrot.jbcrypt.BCrypt
import snr.keikopos.models.GenericResponse
import snr.keikopos.server.BatasPralogin
import snr.keikopos.server.OtpService
import snr.keikopos.server.RateLimiter
import snr.keikopos.server.RegistryService

/**
 * Reset password master backoffice: verifikasi OTP (maksimal 5 percobaan per 10 menit per alamat),
 * lalu simpan hash password baru.
 */
internal class BoAuthRoutesInstallBoAuthRoutesClosure1x7(
    private val rateLimiter: RateLimiter,
    private val otpService: OtpService,
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val req = call.receive<BoResetPasswordRequest>()
            val email = req.email.trim()

            val kunciVerifikasi = BatasPralogin.kunciVerifikasiOtp(email)
            if (!rateLimiter.boleh(
                    kunciVerifikasi,
                    BatasPralogin.VERIFIKASI_OTP_BATAS,
                    BatasPralogin.VERIFIKASI_OTP_JENDELA_MS,
                )
            ) {
                // Clamping to at least 1 ms keeps the reported wait positive, so a remaining time
                // of 0 becomes 1 before conversion to seconds.
                val sisa = rateLimiter.sisaLockoutMs(kunciVerifikasi).coerceAtLeast(1L)
                val retryDetik = BatasPralogin.retryAfterDetik(sisa)
                call.response.header(HttpHeaders.RetryAfter, retryDetik.toString())
                call.respond(
                    HttpStatusCode.TooManyRequests,
                    GenericResponse(false, BatasPralogin.pesanTunggu(sisa), retryDetik.toInt()),
                )
                return
            }

            if (!otpService.verifyOtp(email, req.code.trim())) {
                // Only failed verifications are recorded, so correct codes never add to the count.
                rateLimiter.catat(
                    kunciVerifikasi,
                    BatasPralogin.VERIFIKASI_OTP_BATAS,
                    BatasPralogin.VERIFIKASI_OTP_JENDELA_MS,
                    BatasPralogin.VERIFIKASI_OTP_LOCKOUT_MS,
                )
                rateLimiter.bersihkanKedaluwarsa(BatasPralogin.SIMPAN_AKTIF_MS)
                call.respond(HttpStatusCode.BadRequest, mapOf("message" to "OTP tidak valid"))
                return
            }

            // The counter is cleared before the password update, so it is cleared even if the
            // update below fails.
            rateLimiter.reset(kunciVerifikasi)
            val hashed = BCrypt.hashpw(req.newPassword, BCrypt.gensalt())
            val success = registryService.updateMasterPassword(email, hashed)
            // A false result from the registry is reported as 404.
            if (success) {
                call.respond(HttpStatusCode.OK, GenericResponse(true, "Password berhasil direset"))
            } else {
                call.respond(HttpStatusCode.NotFound, mapOf("message" to "Gagal update password"))
            }
        }
    }
}
