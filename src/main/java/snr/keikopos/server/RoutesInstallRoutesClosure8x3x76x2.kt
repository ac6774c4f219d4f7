package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

// Route handler: responds with the return-sale detail lines of one transaction in a tenant's database.
internal class RoutesInstallRoutesClosure8x3x76x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // Both parameters are forced non-null, so a request without one throws instead of getting
        // a response here.
        val email = call.parameters["email"]!!
        val noTrx = call.parameters["noTrx"]!!

        val db = registryService.getTenantDb(email)
        // A null database means a 404 and an early return, so the DAO is only used once a tenant
        // database exists.
        if (db == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }
        val returJualDao = db.returJualDao()
        val details = returJualDao.selectDetailsByNoTrx(noTrx)
        // An unknown transaction number gives an empty collection, which is still sent with the
        // default status, not 404.
        val models = details.map { it.toModel() }

        call.respond(models)
    }
}
