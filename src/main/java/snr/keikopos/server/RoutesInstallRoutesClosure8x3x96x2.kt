package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BillOfMaterialsModel
import snr.keikopos.models.toEntity

/**
 * Handler POST BOM per tenant (`email`).
 *
 * Identitas konflik BOM adalah PASANGAN `(produkJadi, kodeBahan)`, bukan id.
 * Penjaga `siapkanEntitiesAmanDenganLaporan` memisahkan payload yang diterima
 * dari yang ditolak, lalu hasilnya dikirim balik lewat `respondBatchPush`.
 */
internal class RoutesInstallRoutesClosure8x3x96x2(private val registryService: RegistryService) :
    suspend (RoutingContext) -> Unit {
    override suspend fun invoke(post: RoutingContext) {
        val email = post.call.parameters["email"]!!
        // An unknown tenant gets 404 before the body is read.
        val db = registryService.getTenantDb(email) ?: return post.call.respond(HttpStatusCode.NotFound)
        try {
            val body = post.call.receive<BillOfMaterialsModel>()

            // A single BOM is wrapped in a list so the batch guard and the batch response can be
            // reused; the accepted count is therefore 0 or 1.
            val entities = listOf(body.toEntity())

            val hasil = db.siapkanEntitiesAmanDenganLaporan(
                tabel = "BillOfMaterials",
                entities = entities,
                kunci = { b -> listOf("produkJadi" to b.produkJadi, "kodeBahan" to b.kodeBahan) },
                idDari = { b -> b.id },
                salinDariTombstone = { b, baris -> b.copy(id = baris.id) },
                versiDari = { b -> b.rowVersion }
            )
            // Baris yang diterima distempel ulang dengan jam server sebelum ditulis.
            val sekarang = System.currentTimeMillis()
            // The client's rowVersion only feeds the conflict check in the guard; every stored row
            // carries server time instead.
            hasil.diterima.forEach {
                db.billOfMaterialsDao().upsert(it.copy(rowVersion = sekarang))
            }
            post.call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
        } catch (e: Exception) {
            // Any failure here, including a body that cannot be parsed as BillOfMaterialsModel,
            // becomes a 500 with the exception message.
            post.call.response.status(HttpStatusCode.InternalServerError)
            post.call.respond("Error saving BillOfMaterials: ${e.message}")
        }
    }
}
