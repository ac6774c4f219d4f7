/*
 * Handles a tenant sign-up request as a Ktor route body. It rejects blank required fields with 400
 * and an already registered email with 409. Otherwise it builds a user record with a bcrypt
 * password hash, a random UUID as uid and a 30-day expiry date, passes it to the registry service,
 * and replies with success and the stored email.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.mindrot.jbcrypt.BCrypt
import snr.keikopos.models.UsersMasterModel
import snr.keikopos.server.RegistryService

/**
 * Registers a new tenant with a 30-day trial period.
 */
class BoAuthRoutesInstallBoAuthRoutesClosure1x8(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoRegisterTenantRequest>()

            // The email is trimmed before both the blank check and the duplicate lookup, so padded
            // and unpadded forms of one address collide; the password is checked and hashed
            // untrimmed.
            val email = req.email.trim()

            if (email.isBlank() || req.password.isBlank() || req.perusahaanNama.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoRegisterTenantResponse(false, "Email, password, dan nama toko wajib diisi"))
                return
            }

            if (registryService.isEmailExists(email)) {
                call.response.status(HttpStatusCode.Conflict)
                call.respond(BoRegisterTenantResponse(false, "Email toko sudah terdaftar"))
                return
            }

            val now = LocalDateTime.now()
            // Only the date part is kept, so the expiry is a day 30 calendar days ahead whatever
            // the time of registration.
            val expiry = now.plus(30, ChronoUnit.DAYS).toLocalDate().toString()
            val tenantId = UUID.randomUUID().toString()
            val passwordHash = BCrypt.hashpw(req.password, BCrypt.gensalt())

            // The display name falls back to the trimmed company name when nama is blank.
            val newUser = UsersMasterModel(
                uid = tenantId,
                email = email,
                nama = req.nama.trim().ifBlank { req.perusahaanNama.trim() },
                password = passwordHash,
                tanggalRegistrasi = now.toString(),
                expired = expiry,
                type = "Enterprise",
                perusahaanNama = req.perusahaanNama.trim(),
                kodePerusahaan = "",
                perusahaanAlamat = req.perusahaanAlamat?.trim() ?: "",
                perusahaanTlp = req.perusahaanTlp?.trim() ?: "",
                syncedUpdateAt = System.currentTimeMillis()
            )

            // The business type defaults to "Retail" when the request leaves it null.
            registryService.registerTenant(newUser, null, req.tipeUsaha ?: "Retail")

            call.respond(
                BoRegisterTenantResponse(
                    success = true,
                    message = "Pendaftaran toko berhasil! Masa uji coba 30 hari aktif.",
                    email = newUser.email
                )
            )
        }
    }
}
