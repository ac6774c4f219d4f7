/*
 * Handles a back-office request by looking up the store's database through RegistryService from a
 * trimmed email, then replying with its active users as BoOperatorItem entries.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Lists the active operators of the store whose email is given in the "email" query parameter.
internal class BoAuthRoutesInstallBoAuthRoutesClosure1x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // An absent or whitespace-only email ends up blank, so both get the 400 below.
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        if (email.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, mapOf("message" to "Email toko wajib diisi"))
            return
        }
        val tenantDb = registryService.getTenantDb(email)
        // An unknown email yields a null database, so the reply is 200 with an empty list rather
        // than an error.
        val operators = tenantDb?.userDao()?.getActiveUsers()?.map { user ->
            BoOperatorItem(
                userId    = user.userId,
                userName  = user.userName,
                level     = user.level
            )
        } ?: emptyList()
        call.respond(operators)
    }
}
