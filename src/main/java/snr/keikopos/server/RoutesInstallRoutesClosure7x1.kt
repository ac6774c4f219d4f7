/*
 * Handles a login request behind two rate-limit keys, one built from the email and one from the
 * caller's IP. Both keys must pass before respondBootstrapLogin runs. A success clears both
 * counters, while a failure records an attempt on each key and prunes old entries. When either key
 * is blocked, no login is tried and the caller gets 429 with a Retry-After header.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.LoginBootstrapResponse
import snr.keikopos.models.LoginRequest

internal class RoutesInstallRoutesClosure7x1(
    private val rateLimiter: RateLimiter,
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val req = call.receive<LoginRequest>()
        val kunciEmail = BatasPralogin.kunciLoginEmail(req.email)
        val kunciIp = BatasPralogin.kunciLoginIp(ipPemanggil(call))
        // At most 5 attempts per email and 20 per IP within a 15-minute window.
        val bolehEmail = rateLimiter.boleh(kunciEmail, BatasPralogin.LOGIN_BATAS_EMAIL, BatasPralogin.LOGIN_JENDELA_MS)
        // Both checks run before the branch below, so the IP key is checked even when the email
        // key is already refused.
        val bolehIp = rateLimiter.boleh(kunciIp, BatasPralogin.LOGIN_BATAS_IP, BatasPralogin.LOGIN_JENDELA_MS)
        if (bolehEmail && bolehIp) {
            val berhasil = respondBootstrapLogin(call, registryService, req)
            if (berhasil) {
                rateLimiter.reset(kunciEmail)
                rateLimiter.reset(kunciIp)
            } else {
                // Email and IP are charged separately with different lockout lengths, so one key
                // can stay blocked after the other frees up.
                rateLimiter.catat(
                    kunciEmail,
                    BatasPralogin.LOGIN_BATAS_EMAIL,
                    BatasPralogin.LOGIN_JENDELA_MS,
                    BatasPralogin.LOGIN_LOCKOUT_MS,
                )
                rateLimiter.catat(
                    kunciIp,
                    BatasPralogin.LOGIN_BATAS_IP,
                    BatasPralogin.LOGIN_JENDELA_MS,
                    BatasPralogin.LOGIN_LOCKOUT_IP_MS,
                )
                // Expired entries are pruned only on this failure path.
                rateLimiter.bersihkanKedaluwarsa(BatasPralogin.SIMPAN_AKTIF_MS)
            }
        } else {
            // The longer of the two remaining lockouts decides the wait. The floor of 1 keeps it
            // positive, so max(0, 0) becomes 1 ms.
            val sisaMs = maxOf(rateLimiter.sisaLockoutMs(kunciEmail), rateLimiter.sisaLockoutMs(kunciIp))
                .coerceAtLeast(1L)
            val retryDetik = BatasPralogin.retryAfterDetik(sisaMs)
            call.response.header("Retry-After", retryDetik.toString())
            call.respond(
                HttpStatusCode.TooManyRequests,
                LoginBootstrapResponse(
                    ok = false,
                    error = BatasPralogin.pesanTunggu(sisaMs),
                    retryAfterDetik = retryDetik.toInt(),
                ),
            )
        }
    }
}
