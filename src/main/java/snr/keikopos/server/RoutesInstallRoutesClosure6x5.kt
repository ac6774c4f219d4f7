/*
 * Verifies an OTP code sent as a JSON string map, with rate limiting per email around the check.
 * The key from BatasPralogin.kunciVerifikasiOtp links every rateLimiter call: boleh gates the
 * request, catat records a failed attempt with the lockout length, reset clears the record on
 * success, and sisaLockoutMs feeds the 429 wait time. Only failures are recorded, so the limit
 * counts wrong codes, not all requests.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.OtpTicketResponse

/**
 * Verifies an OTP code.
 *
 * Body JSON: { "email": "...", "code": "..." }
 * → 200 OTP valid, beserta ringkasan status registri.
 * → 400 OTP tidak valid / sudah kedaluwarsa.
 * → 429 terlalu banyak percobaan: sediakan Retry-After.
 */
internal class RoutesInstallRoutesClosure6x5(
    private val rateLimiter: RateLimiter,
    private val otpService: OtpService,
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<Map<String, String>>()
            // Missing fields become empty strings instead of failing the request.
            val email = req["email"].orEmpty()
            val code = req["code"].orEmpty()
            val kunciVerifikasi = BatasPralogin.kunciVerifikasiOtp(email)

            // 5 attempts, 10 minute lockout
            if (!rateLimiter.boleh(
                    kunciVerifikasi,
                    BatasPralogin.VERIFIKASI_OTP_BATAS,
                    BatasPralogin.VERIFIKASI_OTP_JENDELA_MS,
                )
            ) {
                // Clamping keeps the wait positive; a remaining time of 0 or −5 ms becomes 1 ms
                // before Retry-After and the message are derived.
                val sisaMs = rateLimiter.sisaLockoutMs(kunciVerifikasi)
                    .coerceAtLeast(1)
                call.response.header(
                    "Retry-After",
                    BatasPralogin.retryAfterDetik(sisaMs).toString(),
                )
                // The status is set before respond, so the body goes out with 429 instead of the
                // default 200.
                call.response.status(HttpStatusCode.TooManyRequests)
                call.respond(
                    OtpTicketResponse(
                        false,
                        BatasPralogin.pesanTunggu(sisaMs),
                    )
                )
                return
            }

            if (otpService.verifyOtp(email, code)) {
                // Success clears earlier failures, so they do not count toward a later lockout.
                rateLimiter.reset(kunciVerifikasi)
                // The reply carries a ticket built for this email and whether the email is already
                // registered.
                call.respond(
                    HttpStatusCode.OK,
                    OtpTicketResponse(
                        true,
                        "OTP terverifikasi",
                        buatRegistrationTicket(email),
                        registryService.isEmailExists(email),
                    )
                )
            } else {
                // The same limit and window as the check above are passed, along with the lockout
                // length applied once the limit is reached.
                rateLimiter.catat(
                    kunciVerifikasi,
                    BatasPralogin.VERIFIKASI_OTP_BATAS,
                    BatasPralogin.VERIFIKASI_OTP_JENDELA_MS,
                    BatasPralogin.VERIFIKASI_OTP_LOCKOUT_MS,
                )
                // drop entries older than one day
                rateLimiter.bersihkanKedaluwarsa(BatasPralogin.SIMPAN_AKTIF_MS)
                // The status is set first so the failure body is sent with 400.
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(
                    OtpTicketResponse(
                        false,
                        "OTP tidak valid atau kadaluwarsa",
                    )
                )
            }
        }
    }
}
