/*
 * Ktor GET handler that responds with a JSON object holding the current super-admin list and where
 * that list comes from, both read from SupportMode.
 */
package snr.keikopos.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Handler GET: info daftar super-admin (terurut) + sumbernya.
 */
internal class RoutesInstallRoutesClosure3x4 : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        context.call.respond(
            buildJsonObject {
                // Sorting gives clients a stable order, e.g. ["b@x", "a@x"] is sent as ["a@x",
                // "b@x"].
                put("admins", JsonArray(SupportMode.daftarSuperAdmin().sorted().map { JsonPrimitive(it) }))
                put("sumber", SupportMode.sumberDaftar())
            }
        )
    }
}
