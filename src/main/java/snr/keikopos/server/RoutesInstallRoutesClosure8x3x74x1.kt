/*
 * Serves an admin route that recalculates stock from documents for the tenant whose database the
 * email path parameter resolves to, either as a preview or applied. It looks the database up
 * through registryService and answers 404 when none exists. It then reads the terapkan query flag,
 * runs HitungUlangStok, logs one summary line, and returns the summary counts plus sample per-item
 * changes as JSON.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import snr.keikopos.db.maintenance.HitungUlangStok

/** Endpoint admin: hitung ulang stok dari dokumen. */
internal class RoutesInstallRoutesClosure8x3x74x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The non-null assertion relies on the route defining an email path segment; without
            // it this throws NullPointerException.
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            // Default: hanya pratinjau, kecuali eksplisit ?terapkan=true.
            val terapkan = call.request.queryParameters["terapkan"]?.toBooleanStrictOrNull() ?: false
            val ringkasan = HitungUlangStok.hitungUlangStokDariDokumen(db, terapkan)
            println("[Stock] hitung ulang (terapkan=$terapkan) email=$email berubah=${ringkasan.berubah} epoch=${ringkasan.epoch}")
            val json = buildJsonObject {
                put("terapkan", JsonPrimitive(ringkasan.terapkan))
                put("hidup", JsonPrimitive(ringkasan.hidup))
                put("berubah", JsonPrimitive(ringkasan.berubah))
                put("berjangkarOpname", JsonPrimitive(ringkasan.berjangkarOpname))
                put("stokTetap", JsonPrimitive(ringkasan.stokTetap))
                put("negatifHasilHitung", JsonPrimitive(ringkasan.negatifHasilHitung))
                put("stokNaik", JsonPrimitive(ringkasan.stokNaik))
                put("stokTurun", JsonPrimitive(ringkasan.stokTurun))
                put("epoch", JsonPrimitive(ringkasan.epoch))
                put("pesan", JsonPrimitive(ringkasan.pesan))
                // Each sample change becomes one object carrying its code, location and anchor
                // together with old and new stock and old and new opening values, so a preview
                // shows what applying would alter.
                put("contohPerubahan", kotlinx.serialization.json.JsonArray(ringkasan.contohPerubahan.map { c ->
                    buildJsonObject {
                        put("kode", JsonPrimitive(c.kode))
                        put("lokasi", JsonPrimitive(c.lokasi))
                        put("jangkar", JsonPrimitive(c.jangkar))
                        put("stokLama", JsonPrimitive(c.stokLama))
                        put("stokBaru", JsonPrimitive(c.stokBaru))
                        put("awalLama", JsonPrimitive(c.awalLama))
                        put("awalBaru", JsonPrimitive(c.awalBaru))
                    }
                }))
            }
            call.respond(json)
        }
    }
}
