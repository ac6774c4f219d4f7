/*
 * Handles a password-reset OTP request. It reads an e-mail address and an optional phone from a
 * JSON body or the query string, and rejects unknown addresses with 404. It then checks the rate
 * limiter, keyed per e-mail. If both the cooldown and the request window allow it, the OTP service
 * sends the code, the attempt is recorded, and the code may also go out by WhatsApp. Otherwise the
 * caller gets 429 with a Retry-After value.
 */
package snr.keikopos.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.GenericResponse
import snr.keikopos.models.OtpRequest

internal class RoutesInstallRoutesClosure7x2(
    private val registryService: RegistryService,
    private val rateLimiter: RateLimiter,
    private val otpService: OtpService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The body is parsed only for a JSON content type; any other request leaves it null,
            // so both e-mail and phone fall back to query parameters.
            val request =
                if (call.request.contentType().match(ContentType.Application.Json)) call.receive<OtpRequest>() else null
            // The e-mail may come from the JSON body or, failing that, from the query string
            val email = request?.email ?: call.request.queryParameters["email"]
            if (email == null) {
                call.respond(HttpStatusCode.BadRequest)
                return
            }

            if (!registryService.isEmailExists(email)) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(mapOf("message" to "Email tidak terdaftar"))
                return
            }

            // 60 s cooldown between requests, at most 3 requests per 10 minutes, then a 15 minute lockout
            val kunciReset = BatasPralogin.kunciResetEmail(email)
            val sisaCooldown = rateLimiter.sisaCooldownMs(kunciReset, 60000L)
            // Both checks only read limiter state; the attempt is recorded after the OTP has been
            // generated and sent, so a send that throws does not use up the allowance.
            val bolehReset = rateLimiter.boleh(kunciReset, BatasPralogin.RESET_BATAS, BatasPralogin.RESET_JENDELA_MS)
            if (sisaCooldown <= 0L && bolehReset) {
                try {
                    val code = otpService.generateAndSendOtp(email)
                    rateLimiter.catat(kunciReset, BatasPralogin.RESET_BATAS, BatasPralogin.RESET_JENDELA_MS, BatasPralogin.RESET_LOCKOUT_MS)
                    // WhatsApp only to the account's own phone number.
                    val phone = request?.phone ?: call.request.queryParameters["phone"]
                    // Both numbers are trimmed before comparing; a missing account or stored
                    // number yields null, which never matches, so no WhatsApp message goes out.
                    if (!phone.isNullOrBlank() && phone.trim() == registryService.getByEmail(email)?.perusahaanTlp?.trim()) deliverWhatsAppOtp(phone, code)
                    call.response.status(HttpStatusCode.OK)
                    call.respond(GenericResponse(true, "OTP Sent", BatasPralogin.retryAfterDetik(60000L).toInt()))
                } catch (e: Exception) {
                    println("reset-password-request gagal: ${e.message}")
                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond(GenericResponse(false, "Gagal mengirim email OTP: ${e.message}"))
                }
            } else {
                // Takes the longer of cooldown and lockout, floored at 1 ms, so a full window with
                // no cooldown and no lockout left still reports a positive wait.
                val sisa = maxOf(sisaCooldown, rateLimiter.sisaLockoutMs(kunciReset)).coerceAtLeast(1L)
                val retryDetik = BatasPralogin.retryAfterDetik(sisa)
                call.response.header(HttpHeaders.RetryAfter, retryDetik.toString())
                call.response.status(HttpStatusCode.TooManyRequests)
                call.respond(GenericResponse(false, BatasPralogin.pesanTunggu(sisa), retryDetik.toInt()))
            }
        }
    }
}
