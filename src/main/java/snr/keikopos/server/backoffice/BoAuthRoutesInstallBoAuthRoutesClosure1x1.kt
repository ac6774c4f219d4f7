/*
 * Handles a back-office owner login: it reads the request body, checks two rate-limit keys (one
 * from the trimmed email, one from the caller IP), validates the credentials, and on success sends
 * an OTP instead of finishing the login. The class is itself a suspend function over a
 * RoutingContext, built with the three services it uses. Attempt state lives in the shared
 * RateLimiter: boleh only checks, catat counts only bad credentials, and reset clears both keys
 * once the credentials are correct. Each call ends with exactly one response: 429 with
 * Retry-After, 500 when the OTP send throws, 200 with otpRequired, or 401.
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
import snr.keikopos.server.ipPemanggil

// Proses login back office — rate-limit pra-login ganda (email + IP), auth, lalu kirim OTP.
internal class BoAuthRoutesInstallBoAuthRoutesClosure1x1(
    private val rateLimiter: RateLimiter,
    private val registryService: RegistryService,
    private val otpService: OtpService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val req = call.receive<BoLoginMasterRequest>()
            val email = req.email.trim()
            val kunciEmail = BatasPralogin.kunciLoginEmail(email)
            val kunciIp = BatasPralogin.kunciLoginIp(call.ipPemanggil())
            // Cek dua dimensi dulu (tanpa mencatat); catat hanya pada percobaan gagal.
            val bolehEmail = rateLimiter.boleh(kunciEmail, BatasPralogin.LOGIN_BATAS_EMAIL, BatasPralogin.LOGIN_JENDELA_MS)
            val bolehIp = rateLimiter.boleh(kunciIp, BatasPralogin.LOGIN_BATAS_IP, BatasPralogin.LOGIN_JENDELA_MS)
            if (!bolehEmail || !bolehIp) {
                // Takes the longer of the two remaining lockouts and floors it at 1 ms, so a
                // blocked request never reports a zero wait; for example, email 0 ms and IP 90000
                // ms gives 90000.
                val sisa = maxOf(
                    rateLimiter.sisaLockoutMs(kunciEmail),
                    rateLimiter.sisaLockoutMs(kunciIp),
                ).coerceAtLeast(1L)
                val retryDetik = BatasPralogin.retryAfterDetik(sisa)
                call.response.header(HttpHeaders.RetryAfter, retryDetik.toString())
                call.respond(
                    HttpStatusCode.TooManyRequests,
                    BoLoginMasterResponse(
                        success = false,
                        message = BatasPralogin.pesanTunggu(sisa),
                        otpRequired = false,
                        retryAfterDetik = retryDetik.toInt(),
                    ),
                )
                return
            }
            // Only the email is trimmed; the password is passed exactly as received.
            val user = registryService.validateLogin(email, req.password)
            if (user != null) {
                // Login benar (langkah 1/2): reset kedua dimensi, lalu kirim OTP.
                rateLimiter.reset(kunciEmail)
                rateLimiter.reset(kunciIp)
                try {
                    // The OTP goes to the email stored on the returned user, not the typed string.
                    otpService.generateAndSendOtp(user.email)
                } catch (e: Exception) {
                    // Both keys were already reset above, so a failed send does not count as a
                    // failed attempt.
                    println("[bo-login-master] gagal kirim OTP ke ${user.email}: ${e.message}")
                    call.respond(
                        HttpStatusCode.InternalServerError,
                        BoLoginMasterResponse(
                            success = false,
                            message = "Gagal mengirim email OTP: ${e.message}",
                            otpRequired = false,
                        ),
                    )
                    return
                }
                // No status is given, so this success reply uses Ktor's default 200.
                call.respond(
                    BoLoginMasterResponse(
                        success = true,
                        message = "Kode OTP telah dikirim ke email pemilik toko. Masukkan kode untuk melanjutkan.",
                        email = user.email,
                        otpRequired = true,
                    )
                )
                return
            }
            // Email and IP are counted separately, each with its own lockout length.
            rateLimiter.catat(kunciEmail, BatasPralogin.LOGIN_BATAS_EMAIL, BatasPralogin.LOGIN_JENDELA_MS, BatasPralogin.LOGIN_LOCKOUT_MS)
            rateLimiter.catat(kunciIp, BatasPralogin.LOGIN_BATAS_IP, BatasPralogin.LOGIN_JENDELA_MS, BatasPralogin.LOGIN_LOCKOUT_IP_MS)
            // Expired entries are swept only on this failed-login path.
            rateLimiter.bersihkanKedaluwarsa(BatasPralogin.SIMPAN_AKTIF_MS)
            call.respond(
                HttpStatusCode.Unauthorized,
                BoLoginMasterResponse(
                    success = false,
                    message = "Email atau password pemilik salah",
                    otpRequired = false,
                )
            )
        }
    }
}
