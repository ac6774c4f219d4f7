/*
 * Serves a route as a callable: it looks up the tenant database from the email parameter, reads
 * the request body as a list of ids, queries heads chunk by chunk and responds with the gathered
 * models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.toModel

// Lookup batch head: body JSON array id (string) → response JSON array BeliHeadModel,
// query ke DB tenant per potongan 500 id unik.
internal class RoutesInstallRoutesClosure8x3x64x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        // An unknown email ends the call with 404 before the body is read.
        val db = registryService.getTenantDb(email) ?: return context.call.respond(HttpStatusCode.NotFound)
        val ids = try {
            context.call.receive<List<String>>()
        } catch (e: Exception) {
            // A body that fails to parse as a string list returns 400 with the parser's message.
            return context.call.respond(HttpStatusCode.BadRequest, "Body harus JSON array id: ${e.message}")
        }
        val hasil = ArrayList<BeliHeadModel>(ids.size)
        // Duplicates are dropped first, so 1200 unique ids make three queries of 500, 500 and 200.
        ids.distinct().chunked(500).forEach { potong ->
            hasil += db.beliDao().selectHeadsByIds(potong).map { it.toModel() }
        }
        context.call.respond(hasil)
    }
}
