/*
 * Handles a registration request. It throttles by caller IP, then confirms the email through a
 * registration ticket, a fresh OTP or an earlier OTP verification. It rejects duplicate emails and
 * promo codes that have already been claimed, then creates the tenant with a bcrypt-hashed
 * password. The class is itself the route handler and calls its rate limiter, OTP service and
 * registry service in that order. A usable Enterprise promo code gives a one-year expiry and is
 * recorded as claimed; otherwise the account gets a 30-day trial, and on success the email's OTP
 * verification state is cleared.
 */
package snr.keikopos.server

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.mindrot.jbcrypt.BCrypt
import snr.keikopos.db.entities.PromotionEntity
import snr.keikopos.models.RegisterWithOtpRequest
import snr.keikopos.models.UsersMasterModel

/**
 * Registrasi (trial default / kode promo). OTP wajib terverifikasi, ada
 * pre-check berbasis IP, dan kode promo hanya berlaku untuk tipe Enterprise.
 */
internal class RoutesInstallRoutesClosure6x6(
    private val rateLimiter: RateLimiter,
    private val otpService: OtpService,
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<RegisterWithOtpRequest>()

            val kunciRegister = BatasPralogin.kunciRegisterIp(ipPemanggil(call))
            // Maksimal 5 percobaan per IP dalam jendela 1 jam.
            if (!rateLimiter.boleh(kunciRegister, BatasPralogin.REGISTER_BATAS_IP, BatasPralogin.REGISTER_JENDELA_MS)) {
                // Clamped to at least one millisecond so the Retry-After header and the wait
                // message never report a zero wait.
                val sisa = rateLimiter.sisaLockoutMs(kunciRegister).coerceAtLeast(1L)
                call.response.header(HttpHeaders.RetryAfter, BatasPralogin.retryAfterDetik(sisa).toString())
                call.respond(HttpStatusCode.TooManyRequests, mapOf("message" to BatasPralogin.pesanTunggu(sisa)))
                return
            }
            // Jika OTP dikirim, diverifikasi ulang di sini; jika tidak, pakai flag verifikasi di memori.
            // Kalau app mengirim registrationTicket yang valid, cukup cocokkan email.
            // Tiket tidak valid tidak langsung gagal; lanjut ke jalur OTP klasik.
            val emailTiket = req.registrationTicket
                ?.takeIf { it.isNotBlank() }
                ?.let { verifikasiRegistrationTicket(it) }
            val canProceed = when {
                // The ticket's email is compared case-insensitively against the trimmed request
                // email; a ticket that fails verification yields null and drops through to the OTP
                // branches.
                emailTiket != null -> emailTiket.equals(req.email.trim(), ignoreCase = true)
                req.otp.isNotBlank() -> otpService.verifyOtp(req.email, req.otp)
                else -> otpService.isVerified(req.email)
            }
            if (!canProceed) {
                // A failed check is counted against the IP before the 400 reply.
                rateLimiter.catat(kunciRegister, BatasPralogin.REGISTER_BATAS_IP, BatasPralogin.REGISTER_JENDELA_MS, BatasPralogin.REGISTER_LOCKOUT_MS)
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(mapOf("message" to "OTP tidak valid atau kadaluwarsa"))
                return
            }
            // Successful checks are counted too, so every attempt that passes the limit check uses
            // up part of the IP's quota.
            rateLimiter.catat(kunciRegister, BatasPralogin.REGISTER_BATAS_IP, BatasPralogin.REGISTER_JENDELA_MS, BatasPralogin.REGISTER_LOCKOUT_MS)

            if (registryService.isEmailExists(req.email)) {
                call.response.status(HttpStatusCode.Conflict)
                call.respond(mapOf("message" to "Email sudah terdaftar"))
                return
            }

            // The promo code is kept only when it is non-blank and the type is exactly
            // "Enterprise" (case-sensitive); otherwise it is ignored and the account falls to the
            // trial branch.
            val promo = req.promoCode?.takeIf { it.isNotBlank() && req.type == "Enterprise" }
            if (promo != null) {
                val existing = registryService.promotionDao().getByKodePromo(promo)
                if (existing != null) {
                    call.response.status(HttpStatusCode.Conflict)
                    call.respond(mapOf("message" to "Kode promo sudah digunakan"))
                    return
                }
            }

            val isPromo = promo != null
            val now = LocalDateTime.now()
            val expiry = if (isPromo) {
                // Dates are stored as ISO yyyy-MM-dd strings, with the time of day dropped.
                now.plus(1, ChronoUnit.YEARS).toLocalDate().toString()
            } else {
                now.plus(30, ChronoUnit.DAYS).toLocalDate().toString()
            }

            val newUser = UsersMasterModel(
                uid = UUID.randomUUID().toString(),
                email = req.email,
                nama = req.nama,
                password = BCrypt.hashpw(req.password, BCrypt.gensalt()),
                tanggalRegistrasi = now.toString(),
                expired = expiry,
                type = req.type,
                kodePerusahaan = null,
                perusahaanNama = req.perusahaanNama,
                perusahaanSlogan = req.perusahaanSlogan,
                perusahaanAlamat = req.perusahaanAlamat,
                perusahaanTlp = req.perusahaanTlp,
                isPkp = req.isPkp,
                syncedUpdateAt = System.currentTimeMillis(),
            )

            registryService.registerTenant(newUser, req.permissionList, req.perusahaanTipeUsaha)

            if (isPromo) {
                val today = now.toLocalDate().toString()
                // Derived from the same now as the user's expiry, so the promo record and the
                // account expire on the same date.
                val expiryDate = now.plus(1, ChronoUnit.YEARS).toLocalDate().toString()
                registryService.promotionDao().upsert(
                    PromotionEntity(
                        kodePromo = promo,
                        promoTipe = req.promoTipe ?: "Salesoft",
                        tanggalRegistrasi = today,
                        tanggalExpired = expiryDate,
                    )
                )
                println("[Register] Promo code $promo claimed by ${req.email}, expires $expiryDate")
            }

            // Clearing the flag stops the same earlier verification from authorising a second
            // registration through the else branch.
            otpService.clearVerified(req.email)
            // Reset slot verifikasi OTP untuk email ini setelah berhasil mendaftar.
            rateLimiter.reset(BatasPralogin.kunciVerifikasiOtp(req.email))
            call.respond(newUser)
        }
    }
}
