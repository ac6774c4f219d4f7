/*
 * Handles a back-office password-reset request by reading the body, answering 404 for an
 * unregistered email, applying a per-email cooldown and windowed send quota, and then generating
 * and sending an OTP. The class is a suspend function over RoutingContext, so it serves directly
 * as a route handler.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.GenericResponse
import snr.keikopos.server.BatasPralogin
import snr.keikopos.server.OtpService
import snr.keikopos.server.RateLimiter
import snr.keikopos.server.RegistryService
import snr.keikopos.server.deliverWhatsAppOtp

internal class BoAuthRoutesInstallBoAuthRoutesClosure1x6(
    private val registryService: RegistryService,
    private val rateLimiter: RateLimiter,
    private val otpService: OtpService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoResetPasswordRequestRequest>()
            val email = req.email.trim()

            if (!registryService.isEmailExists(email)) {
                call.respond(HttpStatusCode.NotFound, mapOf("message" to "Email tidak terdaftar"))
                return
            }

            // 60 s between sends, at most 3 sends per 10 minutes
            val kunci = BatasPralogin.kunciResetEmail(email)
            // The cooldown and the quota check share one key, so both limits count sends to the
            // same email.
            val sisaCooldown = rateLimiter.sisaCooldownMs(kunci, 60000L)
            val boleh = rateLimiter.boleh(
                kunci, BatasPralogin.RESET_BATAS, BatasPralogin.RESET_JENDELA_MS
            )

            if (sisaCooldown > 0L || !boleh) {
                // The wait reported is the longer of the cooldown and any lockout. The floor of 1
                // ms keeps the wait positive when the quota refuses but both remaining times are
                // 0: with cooldown 0 and lockout 0, sisa becomes 1.
                val sisa = maxOf(sisaCooldown, rateLimiter.sisaLockoutMs(kunci)).coerceAtLeast(1L)
                val retry = BatasPralogin.retryAfterDetik(sisa)
                // The Retry-After header and the body's third field carry the same seconds value.
                call.response.header(HttpHeaders.RetryAfter, retry.toString())
                call.respond(
                    HttpStatusCode.TooManyRequests,
                    GenericResponse(false, BatasPralogin.pesanTunggu(sisa), retry.toInt())
                )
                return
            }

            try {
                val code = otpService.generateAndSendOtp(email)
                // The send is recorded only after generateAndSendOtp returns. A send that throws
                // therefore uses up no quota.
                rateLimiter.catat(
                    kunci, BatasPralogin.RESET_BATAS, BatasPralogin.RESET_JENDELA_MS,
                    BatasPralogin.RESET_LOCKOUT_MS
                )
                // WhatsApp only to the account's own phone number.
                req.phone?.trim()?.takeIf { it.isNotBlank() && it == registryService.getByEmail(email)?.perusahaanTlp?.trim() }
                    ?.let { deliverWhatsAppOtp(it, code) }
                // The success reply tells the client to wait the 60-second cooldown before asking
                // again.
                call.respond(
                    HttpStatusCode.OK,
                    GenericResponse(true, "OTP Sent", BatasPralogin.retryAfterDetik(60000L).toInt())
                )
            } catch (e: Exception) {
                // The exception text is both logged and returned in the 500 body.
                println("bo reset-password-request gagal: ${e.message}")
                call.respond(
                    HttpStatusCode.InternalServerError,
                    GenericResponse(false, "Gagal mengirim email OTP: ${e.message}")
                )
            }
        }
    }
}
