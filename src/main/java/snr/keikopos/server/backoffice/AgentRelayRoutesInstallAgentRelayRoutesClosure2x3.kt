/*
 * Decodes the request body into an AgentJobRequest and replies with a JSON failure if that fails.
 * Otherwise it copies the job fields into a JSON object and returns whatever AgenRelay.kirim gives
 * for the trimmed email and that job.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.ContentType
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class AgentRelayRoutesInstallAgentRelayRoutesClosure2x3 : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // Read or decode errors collapse to null, so bad input gets a reply instead of an
        // exception.
        val req = runCatching { Json.decodeFromString(AgentJobRequest.serializer(), call.receiveText()) }.getOrNull()

        if (req == null) {
            val out = buildJsonObject {
                put("success", false)
                put("message", "Payload tidak valid")
            }
            // Status stays default, so clients must check the success field.
            call.respondText(Json.encodeToString(JsonObject.serializer(), out), ContentType.Application.Json)
            return
        }

        val job = buildJsonObject {
            put("printer", req.printer)
            put("bytesBase64", req.bytesBase64)
            put("teks", req.teks)
            put("jenis", req.jenis)
            // Null optional fields are omitted, not sent as JSON null.
            req.nota?.let { put("nota", it) }
            req.setelan?.let { put("setelan", it) }
        }

        val out = AgenRelay.kirim(req.email.trim(), job)
        call.respondText(Json.encodeToString(JsonObject.serializer(), out), ContentType.Application.Json)
    }
}
