/*
 * Runs the nota audit on one tenant's database and answers with its result as JSON. The audit
 * either only checks or also applies repairs. The tenant is looked up by the email path parameter
 * first, and an unknown tenant gets 404 before any audit runs.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import snr.keikopos.db.maintenance.AuditNota

/**
 * POST /.../{email}/...[?terapkan=1]
 *
 * Tanpa `terapkan` (atau selain `1`/`true`): hanya periksa. Dengan `?terapkan=1` perbaikan diterapkan.
 * Balasan berisi hasil perbaikan beserta ringkasan sebelum dan sesudah; 404 bila tenant tidak ditemukan.
 */
class AuditRoutesAuditRoutesClosure1x2(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(ctx: RoutingContext) {
        // The route must define an {email} segment, because !! throws when it is absent.
        val email = ctx.call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
        if (db == null) {
            ctx.call.respond(HttpStatusCode.NotFound); return
        }

        // A missing parameter is null, which matches neither test, so `?terapkan=yes` and no
        // parameter both mean check only.
        val terapkan = ctx.call.request.queryParameters["terapkan"].let { it == "1" || it.equals("true", ignoreCase = true) }
        val h = AuditNota.perbaiki(db, terapkan)
        println("[Audit] nota email=$email terapkan=$terapkan ${h.pesan}")

        ctx.call.respond(
            buildJsonObject {
                put("terapkan", JsonPrimitive(h.terapkan))
                put("rincianDistempel", JsonPrimitive(h.rincianDistempel))
                put("notaDiskonDirapikan", JsonPrimitive(h.notaDiskonDirapikan))
                put("diskonDirapikanRupiah", JsonPrimitive(h.diskonDirapikanRupiah))
                put("versiDasar", JsonPrimitive(h.versiDasar))
                put("pesan", JsonPrimitive(h.pesan))
                // Both summaries pass through ringkasanJson, so the caller can compare them field
                // by field.
                put("sebelum", ringkasanJson(h.sebelum))
                put("sesudah", ringkasanJson(h.sesudah))
            },
        )
    }
}
