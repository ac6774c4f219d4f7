/*
 * Links print agents to tenants and exposes backoffice print endpoints. An agent opens a WebSocket
 * with a token, which is matched against each tenant's "agent.token" setting. The matching tenant
 * email is then used to register the session with AgenRelay. Text frames from the agent that carry
 * a jobId go to AgenRelay.terimaHasil, and the registration is removed when the socket ends. The
 * REST status route reports AgenRelay.tersambung for an email, while pairing and job submission go
 * to separate handler objects.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import snr.keikopos.server.RegistryService

/**
 * Print Relay: agen PC tenant tersambung lewat WebSocket, backoffice lewat REST.
 *
 * WEBSOCKET (agen -> server):
 *   WS   /api/print-relay?token=XXXX   daftarkan agen untuk tenant ini (via token agen)
 *
 * REST:
 *   GET  /api/bo/print/status?email=    cek apakah agen sedang tersambung
 *   POST /api/bo/print/pair
 *   POST /api/bo/print/job
 */

fun Route.installAgentRelayRoutes(registryService: RegistryService) {

    // Cari email tenant yang setting "agent.token"-nya sama dengan token agen
    suspend fun cariTenantByAgentToken(token: String): String? {
        // A blank token returns null before any tenant is read, so a missing token can never match
        // a tenant whose setting is also blank.
        if (token.isBlank()) return null
        // Tenants are scanned in order and tenants without a database are skipped; if two tenants
        // share a token, the first one returned by getAllTenants wins.
        return registryService.getAllTenants().find { master ->
            val dao = registryService.getTenantDb(master.email)?.settingTokoDao() ?: return@find false
            dao.selectByKode("agent.token")?.nilai == token
        }?.email
    }

    // ── Endpoint WebSocket yang dihubungi AGEN ──
    webSocket("/api/print-relay") {
        // A missing query parameter becomes "", which the lookup rejects, so the socket is closed
        // with VIOLATED_POLICY.
        val token = call.request.queryParameters["token"] ?: ""
        val tenantEmail = cariTenantByAgentToken(token)
        if (tenantEmail == null) {
            close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Token agen tidak dikenal"))
            return@webSocket
        }

        // Registration happens only after the token check succeeds, and the finally block below
        // undoes it for this same session.
        AgenRelay.daftar(tenantEmail, this)
        println("[PrintRelay] agen tersambung: tenant=$tenantEmail")

        try {
            // Loop baca hasil print dari agen sampai koneksi putus.
            for (receivedFrame in incoming) {
                if (receivedFrame is Frame.Text) {
                    // Text that is not valid JSON or not a JSON object is skipped without closing
                    // the connection.
                    val hasil = try {
                        Json.parseToJsonElement(receivedFrame.readText()).jsonObject
                    } catch (_: Exception) {
                        // pesan tidak dikenal — abaikan
                        continue
                    }
                    // A frame with no jobId, or with a JSON null jobId, is ignored.
                    val jobId = hasil["jobId"]?.jsonPrimitive?.contentOrNull ?: continue
                    AgenRelay.terimaHasil(jobId, hasil)
                }
            }
        } catch (_: ClosedReceiveChannelException) {
            // koneksi ditutup
        } finally {
            // This runs on a normal end, on ClosedReceiveChannelException and on any other
            // exception.
            AgenRelay.putus(tenantEmail, this)
            println("[PrintRelay] agen putus: tenant=$tenantEmail")
        }
    }

    // ── REST ──
    route("/api/bo/print") {

        // Cek apakah agen tenant ini sedang tersambung
        get("/status") {
            // A missing email is passed to AgenRelay as "".
            val email = call.request.queryParameters["email"] ?: ""
            call.respondText(
                Json.encodeToString(
                    JsonObject.serializer(),
                    buildJsonObject {
                        put("success", true)
                        put("tersambung", AgenRelay.tersambung(email))
                    }
                ),
                ContentType.Application.Json
            )
        }

        post("/pair", AgentRelayRoutesInstallAgentRelayRoutesClosure2x2(registryService))

        post("/job", AgentRelayRoutesInstallAgentRelayRoutesClosure2x3())
    }
}
