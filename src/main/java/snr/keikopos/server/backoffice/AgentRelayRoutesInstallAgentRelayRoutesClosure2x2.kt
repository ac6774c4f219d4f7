/*
 * Stores or replaces a store's secret agent token, which a back-office request sends as JSON with
 * the store's email. The request body is read as a PairRequest, and the email picks the tenant
 * database. The token is then written to the "agent.token" setting row, inserting the row if none
 * exists or updating it otherwise. Every outcome is answered with a JSON object carrying a success
 * flag and a message.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.ContentType
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import snr.keikopos.db.entities.SettingTokoEntity
import snr.keikopos.server.RegistryService

/** Simpan / perbarui token rahasia agen di DB toko. */
internal class AgentRelayRoutesInstallAgentRelayRoutesClosure2x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // Any failure while reading or decoding the body becomes null, so malformed JSON is
            // rejected the same way as an empty token.
            val req = runCatching { Json.decodeFromString<PairRequest>(call.receiveText()) }.getOrNull()
            // A token made only of spaces counts as blank and is refused before any database work.
            if (req == null || req.token.isBlank()) {
                call.respondText(
                    Json.encodeToString(
                        JsonObject.serializer(),
                        buildJsonObject { put("success", false); put("message", "Token kosong") },
                    ),
                    ContentType.Application.Json,
                )
                return
            }
            // The email is trimmed before lookup, and a null result means no store database
            // matches it.
            val db = registryService.getTenantDb(req.email.trim())
            if (db == null) {
                call.respondText(
                    Json.encodeToString(
                        JsonObject.serializer(),
                        buildJsonObject { put("success", false); put("message", "Database toko tidak ditemukan") },
                    ),
                    ContentType.Application.Json,
                )
                return
            }
            // The lookup includes deleted rows, so an existing row of any state takes the update
            // path instead of getting a duplicate.
            val lama = db.settingTokoDao().selectByKodeIncludeDeleted("agent.token")
            if (lama == null) {
                // A first-time token gets a fresh random id, row version 1 and a not-deleted flag.
                db.settingTokoDao().upsert(
                    SettingTokoEntity(
                        id = UUID.randomUUID().toString(),
                        kode = "agent.token",
                        nilai = req.token.trim(),
                        updatedAtModulSumber = "web-bo",
                        rowVersion = 1,
                        isDeleted = 0,
                    ),
                )
            } else {
                // The row version is bumped from the old row, so version 3 becomes 4.
                db.settingTokoDao().updateNilai(
                    kode = "agent.token",
                    nilai = req.token.trim(),
                    wallClock = "web-bo",
                    newRowVersion = lama.rowVersion + 1,
                )
            }
            call.respondText(
                Json.encodeToString(
                    JsonObject.serializer(),
                    buildJsonObject { put("success", true); put("message", "Token agen tersimpan \u2014 agen boleh menyambung") },
                ),
                ContentType.Application.Json,
            )
        }
    }
}
