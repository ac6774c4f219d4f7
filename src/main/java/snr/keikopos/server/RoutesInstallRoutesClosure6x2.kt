/*
 * Handles one send-OTP request. It reads the email and an optional phone from a JSON body or from
 * query parameters, then rejects the request if the per-email limiter says to wait. Otherwise it
 * generates the code, records the send and may forward the code over WhatsApp.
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

/**
 * Menangani pengiriman OTP: menghasilkan kode OTP lewat
 * [OtpService.generateAndSendOtp], lalu - bila nomor telepon disertakan -
 * juga meneruskannya lewat WhatsApp: untuk email yang sudah terdaftar hanya ke
 * nomor telepon akun itu.
 *
 * [rateLimiter] membatasi beruntun (cooldown 60 detik) dan jumlah kirim
 * (3 kali per 10 menit) per kunci kirim OTP.
 */
class RoutesInstallRoutesClosure6x2(
    private val rateLimiter: RateLimiter,
    private val otpService: OtpService,
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // Bodies that are not JSON are never read, so `request` stays null and both email and
        // phone come from the query string.
        val request = if (context.call.request.contentType().match(ContentType.Application.Json)) {
            context.call.receive<OtpRequest>()
        } else {
            null
        }
        val email = request?.email
            ?: context.call.request.queryParameters["email"]
            ?: run {
                // The `return` inside `run` leaves `invoke`, so a request with no email gets a
                // plain-text 400 and nothing else runs.
                context.call.response.status(HttpStatusCode.BadRequest)
                context.call.respond("Email diperlukan")
                return
            }
        val kunci = BatasPralogin.kunciKirimOtp(email)
        val cooldownMs = rateLimiter.sisaCooldownMs(kunci, BatasPralogin.KIRIM_OTP_COOLDOWN_MS)
        val dalamBatasHarian = rateLimiter.boleh(kunci, BatasPralogin.KIRIM_OTP_BATAS, BatasPralogin.KIRIM_OTP_JENDELA_MS)
        if (cooldownMs > 0 || !dalamBatasHarian) {
            // Waits the longer of the cooldown and the lockout, floored at 1 ms. If the limit is
            // hit with cooldown 0 and no lockout left, the wait is 1 ms rather than 0.
            val sisaMs = maxOf(cooldownMs, rateLimiter.sisaLockoutMs(kunci)).coerceAtLeast(1)
            val retryDetik = BatasPralogin.retryAfterDetik(sisaMs)
            context.call.response.header(HttpHeaders.RetryAfter, retryDetik.toString())
            context.call.response.status(HttpStatusCode.TooManyRequests)
            context.call.respond(GenericResponse(false, BatasPralogin.pesanTunggu(sisaMs), retryDetik.toInt()))
            return
        }
        try {
            val kodeOtp = otpService.generateAndSendOtp(email)
            // Runs only after `generateAndSendOtp` returns. An exception there skips it, so a
            // failed send uses no quota.
            rateLimiter.catat(kunci, BatasPralogin.KIRIM_OTP_BATAS, BatasPralogin.KIRIM_OTP_JENDELA_MS, BatasPralogin.KIRIM_OTP_LOCKOUT_MS)
            rateLimiter.bersihkanKedaluwarsa(BatasPralogin.SIMPAN_AKTIF_MS)
            // Bila nomor telepon diberikan, kode juga dikirim lewat WhatsApp; akun terdaftar hanya ke nomornya sendiri.
            val nomorWa = request?.phone ?: context.call.request.queryParameters["phone"]
            val terdaftar = registryService.getByEmail(email)
            // An email with no account may forward to any non-blank number. A registered one needs
            // a trimmed match, so stored " 0812" matches "0812", and a null `perusahaanTlp` never
            // matches.
            if (!nomorWa.isNullOrBlank() && (terdaftar == null || terdaftar.perusahaanTlp?.trim() == nomorWa.trim())) {
                deliverWhatsAppOtp(nomorWa, kodeOtp)
            }
            context.call.response.status(HttpStatusCode.OK)
            // The success body carries the cooldown in seconds, telling the client when it may ask
            // again.
            context.call.respond(
                GenericResponse(
                    true,
                    "OTP Sent",
                    BatasPralogin.retryAfterDetik(BatasPralogin.KIRIM_OTP_COOLDOWN_MS).toInt(),
                ),
            )
        } catch (e: Exception) {
            // Also catches failures from the registry lookup or WhatsApp, which come after
            // `catat`, so such a send is still counted.
            println("send-otp gagal: ${e.message}")
            context.call.response.status(HttpStatusCode.InternalServerError)
            context.call.respond(GenericResponse(false, "Gagal mengirim email OTP: ${e.message}"))
        }
    }
}
