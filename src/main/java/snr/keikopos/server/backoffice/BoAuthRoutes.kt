/*
 * Registers the back-office authentication endpoints under one path prefix, handing each route a
 * handler object built from the shared registry, OTP and rate-limiter services. It also builds the
 * master-login response from the account's tenant database.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import snr.keikopos.models.UsersMasterModel
import snr.keikopos.server.OtpService
import snr.keikopos.server.RateLimiter
import snr.keikopos.server.RegistryService
import snr.keikopos.server.createAuthToken

fun Route.installBoAuthRoutes(
    registryService: RegistryService,
    otpService: OtpService,
    rateLimiter: RateLimiter
) {
    route("/api/bo/auth") {
        // Only the login, OTP-verification and password-reset handlers receive the rate limiter
        // and OTP service; the others get just the registry service.
        post("/login-master", BoAuthRoutesInstallBoAuthRoutesClosure1x1(rateLimiter, registryService, otpService))
        post("/verify-login-otp", BoAuthRoutesInstallBoAuthRoutesClosure1x2(rateLimiter, otpService, registryService))
        post("/register-browser", BoAuthRoutesInstallBoAuthRoutesClosure1x3(registryService))
        post("/login-operator", BoAuthRoutesInstallBoAuthRoutesClosure1x4(registryService))
        get("/operators", BoAuthRoutesInstallBoAuthRoutesClosure1x5(registryService))
        post("/reset-password-request", BoAuthRoutesInstallBoAuthRoutesClosure1x6(registryService, rateLimiter, otpService))
        post("/reset-password", BoAuthRoutesInstallBoAuthRoutesClosure1x7(rateLimiter, otpService, registryService))
        post("/register", BoAuthRoutesInstallBoAuthRoutesClosure1x8(registryService))
        get("/dashboard", BoAuthRoutesInstallBoAuthRoutesClosure1x9(registryService))
    }
}

internal suspend fun bangunResponsLoginMaster(registryService: RegistryService, user: UsersMasterModel): BoLoginMasterResponse {
    // The tenant database is looked up by the master account's email. When none is found, the
    // company name skips to the account's own name and the operator list is empty.
    val tenantDb = registryService.getTenantDb(user.email)
    val realPerusahaan = tenantDb?.perusahaanDao()?.getPerusahaan()

    // Company name from the tenant database, then from the master account, then a generic default
    val finalPerusahaanNama = realPerusahaan?.naPer?.trim()?.takeIf { it.isNotBlank() }
        ?: user.perusahaanNama?.trim()?.takeIf { it.isNotBlank() }
        ?: "Toko"

    // Only active users are listed, each reduced to id, name and level.
    val operators = tenantDb?.userDao()?.getActiveUsers()?.map { BoOperatorItem(it.userId, it.userName, it.level) } ?: emptyList()

    // The response always reports success, with a token created from the master user.
    return BoLoginMasterResponse(
        success = true,
        message = "Aktivasi toko berhasil",
        token = createAuthToken(user),
        email = user.email,
        perusahaanNama = finalPerusahaanNama,
        expired = user.expired,
        operators = operators,
    )
}
