/*
 * Returns the registry entries that changed after a version number supplied by the client.
 */
package snr.keikopos.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Mengembalikan entri registri pengguna yang berubah setelah versi
 * `lastVersion` (bawaan 0 bila tidak ada atau tidak valid).
 */
class RoutesInstallRoutesClosure6x3(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // A missing or non-numeric value such as "abc" becomes 0.
        val lastVersion = context.call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L
        context.call.respond(registryService.getAfter(lastVersion))
    }
}
