/*
 * Handles the back-office OTP login check by reading the email and code, trimming both, and
 * deciding in a fixed order. A rate limiter keyed per email through
 * BatasPralogin.kunciVerifikasiOtp gates the attempt first. A failed OTP is recorded against that
 * key, and a passing one resets it. Only then is the account looked up in RegistryService and the
 * master login response built.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.BatasPralogin
import snr.keikopos.server.OtpService
import snr.keikopos.server.RateLimiter
import snr.keikopos.server.RegistryService

/**
 * Route handler that verifies a back-office login OTP and, on success,
 * responds with the master login response for the matching store account.
 */
internal class BoAuthRoutesInstallBoAuthRoutesClosure1x2(
    private val rateLimiter: RateLimiter,
    private val otpService: OtpService,
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val req = context.call.receive<BoVerifyLoginOtpRequest>()
        val email = req.email.trim()
        val kunciVerifikasi = BatasPralogin.kunciVerifikasiOtp(email)

        // Checked before verifyOtp, so a blocked key gets 429 without the OTP being examined.
        if (!rateLimiter.boleh(kunciVerifikasi, BatasPralogin.VERIFIKASI_OTP_BATAS, BatasPralogin.VERIFIKASI_OTP_JENDELA_MS)) {
            // coerceAtLeast(1L) keeps the wait positive; for example, a reported 0 ms becomes 1 ms
            // before conversion to seconds for the header and body.
            val sisa = rateLimiter.sisaLockoutMs(kunciVerifikasi).coerceAtLeast(1L)
            context.call.response.header(HttpHeaders.RetryAfter, BatasPralogin.retryAfterDetik(sisa).toString())
            context.call.respond(
                HttpStatusCode.TooManyRequests,
                BoLoginMasterResponse(
                    success = false,
                    message = BatasPralogin.pesanTunggu(sisa),
                    retryAfterDetik = BatasPralogin.retryAfterDetik(sisa).toInt(),
                )
            )
            return
        }

        // Only failures are counted, using the same limit and window that boleh checked, plus a
        // lockout length.
        if (!otpService.verifyOtp(email, req.code.trim())) {
            rateLimiter.catat(
                kunci = kunciVerifikasi,
                batas = BatasPralogin.VERIFIKASI_OTP_BATAS,
                jendelaMs = BatasPralogin.VERIFIKASI_OTP_JENDELA_MS,
                lockoutMs = BatasPralogin.VERIFIKASI_OTP_LOCKOUT_MS,
            )
            rateLimiter.bersihkanKedaluwarsa(BatasPralogin.SIMPAN_AKTIF_MS)
            context.call.respond(
                HttpStatusCode.BadRequest,
                BoLoginMasterResponse(
                    success = false,
                    message = "OTP tidak valid atau kadaluwarsa",
                )
            )
            return
        }

        // Reset happens before the registry lookup, so a correct OTP clears the counter even when
        // the email then yields 404.
        rateLimiter.reset(kunciVerifikasi)

        val user = registryService.getByEmail(email)
        if (user == null) {
            context.call.respond(
                HttpStatusCode.NotFound,
                BoLoginMasterResponse(
                    success = false,
                    message = "Email toko tidak ditemukan",
                )
            )
            return
        }

        // Success responds with Ktor's default status.
        context.call.respond(bangunResponsLoginMaster(registryService, user))
    }
}
