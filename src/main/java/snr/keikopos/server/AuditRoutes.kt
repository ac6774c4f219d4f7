/*
 * Registers the tenant note-audit routes under /Audit and converts an audit summary into JSON. The
 * GET handler finds the tenant database by the email query parameter, runs AuditNota.audit on it
 * and answers with the object built by ringkasanJson. POST is handed to a separate handler object
 * that receives the same registry service. ringkasanJson copies each counter into a flat JSON
 * object and adds two arrays of sample notes.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.JsonPrimitive
import snr.keikopos.db.maintenance.AuditNota

/**
 * Rute audit nota per tenant.
 *   GET  /Audit/Nota?email=...  → ringkasan keseluruhan (read-only).
 *   POST /Audit/Nota            → ditangani oleh [AuditRoutesAuditRoutesClosure1x2].
 */
fun Route.auditRoutes(registryService: RegistryService) {
    route("/Audit") {

        get("/Nota") {
            // The !! makes a request without an email parameter throw here, before any tenant
            // lookup.
            val email = call.parameters["email"]!!
            // An unknown tenant gets a bare 404; the respond call's result ends the handler
            // through return@get.
            val db = registryService.getTenantDb(email) ?: return@get call.respond(HttpStatusCode.NotFound)
            val r = AuditNota.audit(db)
            call.respond(ringkasanJson(r))
        }

        post("/Nota", AuditRoutesAuditRoutesClosure1x2(registryService))
    }
}

internal fun ringkasanJson(r: AuditNota.Ringkasan): kotlinx.serialization.json.JsonObject = kotlinx.serialization.json.buildJsonObject {
    put("notaHidup", JsonPrimitive(r.notaHidup))
    put("selisihDiskon", JsonPrimitive(r.selisihDiskon))
    put("selisihDiskonRupiah", JsonPrimitive(r.selisihDiskonRupiah))
    put("rincianHilangKosong", JsonPrimitive(r.rincianHilangKosong))
    put("rincianVersiNol", JsonPrimitive(r.rincianVersiNol))
    put("dokumenVersiNol", JsonPrimitive(r.dokumenVersiNol))
    put("nomorKembar", JsonPrimitive(r.nomorKembar))
    put("kepalaBedaHari", JsonPrimitive(r.kepalaBedaHari))
    put("voidDenganRincianHidup", JsonPrimitive(r.voidDenganRincianHidup))
    put("perluPerhatian", JsonPrimitive(r.perluPerhatian))
    // Array entries keep the order of the summary's sample list.
    put("contohSelisihDiskon", kotlinx.serialization.json.buildJsonArray {
        r.contohSelisihDiskon.forEach { c ->
            add(kotlinx.serialization.json.buildJsonObject {
                put("noTrx", JsonPrimitive(c.noTrx))
                // A null date becomes an empty string, so every sample always carries a string
                // tanggal field.
                put("tanggal", JsonPrimitive(c.tanggal ?: ""))
                put("total", JsonPrimitive(c.total))
                put("netto", JsonPrimitive(c.netto))
            })
        }
    })
    put("contohBedaHari", kotlinx.serialization.json.buildJsonArray {
        r.contohBedaHari.forEach { c ->
            add(kotlinx.serialization.json.buildJsonObject {
                put("noTrx", JsonPrimitive(c.noTrx))
                put("tanggal", JsonPrimitive(c.tanggal ?: ""))
            })
        }
    })
}
