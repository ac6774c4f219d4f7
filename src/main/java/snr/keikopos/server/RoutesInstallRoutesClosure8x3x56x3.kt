/*
 * Ktor route handler that resolves the tenant database from the email path parameter, reads a JSON
 * array of ids from the body, and looks up the matching jual_head rows. The rows are mapped to
 * JualHeadModel and returned together as one array. Tenant lookup runs before the body is read, so
 * an unknown tenant gets 404 even when the body is malformed.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.toModel

/**
 * Batch detail struk (jual_head) berdasarkan daftar id.
 *
 * Body request: JSON array id, mis. ["id-1", "id-2"].
 * Respons: JSON array JualHeadModel.
 * Body yang tidak bisa dibaca sebagai array id dibalas 400.
 *
 * Input di-distinct lalu di-chunk 500 sebelum dikirim ke DAO.
 */
internal class RoutesInstallRoutesClosure8x3x56x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        // The !! throws when the email parameter is absent.
        val email = context.call.parameters["email"]!!

        val tenant: KeikoDatabase? = registryService.getTenantDb(email)
        if (tenant == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        val ids: List<String> = try {
            context.call.receive<List<String>>()
        } catch (e: Exception) {
            // The status is set before the string body is sent, so the error text goes out with
            // 400. The return ends the handler.
            context.call.response.status(HttpStatusCode.BadRequest)
            context.call.respond("Body harus JSON array id: ${e.message}")
            return
        }

        // ids.size is only an upper bound on capacity, because duplicates are dropped and the DAO
        // returns only the rows it finds.
        val hasil: ArrayList<JualHeadModel> = ArrayList(ids.size)
        // Example: 1,200 ids containing 200 duplicates become 1,000 distinct ids, then two chunks
        // of 500 and two DAO calls. An empty array gives no chunks and no DAO calls.
        for (potong in ids.distinct().chunked(500)) {
            val heads: List<JualHeadEntity> = tenant.jualDao().selectHeadsByIds(potong)
            // Petakan entity ke JualHeadModel sebelum dikirim ke klien.
            hasil.addAll(heads.map { head -> head.toModel() })
        }

        // Results keep chunk order. An empty body array produces an empty JSON array.
        context.call.respond(hasil)
    }
}
