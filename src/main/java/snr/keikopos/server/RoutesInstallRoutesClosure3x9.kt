/*
 * Sends the OCR configs stored under the "GLOBAL" email key as JSON objects in a "rows" array, or
 * a 404 with an error message when none exist.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal class RoutesInstallRoutesClosure3x9(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val rows = registryService.getAllOcrConfigsByEmail("GLOBAL").map {
                buildJsonObject {
                    put("id",        JsonPrimitive(it.id))
                    // Only the first 8 characters of the key are returned, and a null key becomes
                    // an empty string, so hasKey is what tells clients whether a key is set.
                    put("apiKey",    JsonPrimitive(it.apiKey?.take(8) ?: ""))
                    put("hasKey",    JsonPrimitive(it.apiKey != null))
                    put("model",     JsonPrimitive(it.model))
                    put("providers", JsonPrimitive(it.providers))
                    put("baseUrl",   JsonPrimitive(it.baseUrl))
                    // Only the integer 1 counts as active; 0 or any other value gives false.
                    put("isActive",  JsonPrimitive(it.isActive == 1))
                }
            }
            if (rows.isEmpty()) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(mapOf("error" to "Global OCR config belum diatur"))
            } else {
                call.respond(buildJsonObject { put("rows", JsonArray(rows)) })
            }
        }
    }
}
