package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toEntity
import snr.keikopos.models.MopulPrepaidModel

// Route handler that stores a MopulPrepaid record in the tenant database of the given email.
internal class RoutesInstallRoutesClosure8x3x58x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // Runs before the try block, so a missing email parameter throws here instead of
            // producing the 500 response below.
            val email = call.parameters["email"]!!
            // An email with no tenant database gets a 404, and the request body is never read.
            val db = registryService.getTenantDb(email)
                ?: return call.respond(HttpStatusCode.NotFound)

            try {
                // A body that cannot be deserialized also throws into the catch below and gets a
                // 500.
                val model = call.receive<MopulPrepaidModel>()
                val dao = db.mopulPrepaidDao()
                val entity = model.toEntity()

                // The server overwrites updatedAt with its own clock, and the synced flag comes
                // from the email, so client-sent values for both are discarded.
                dao.upsert(
                    entity.copy(
                        updatedAt = System.currentTimeMillis(),
                        synced = RegistryService.isSyncedMasukHost(email)
                    )
                )

                call.response.status(HttpStatusCode.OK)
                call.respond(mapOf("status" to "success"))

            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure while parsing or saving is reported as a 500, with the exception
                // message in the body.
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving MopulPrepaid: ${e.message}")
            }
        }
    }
}
