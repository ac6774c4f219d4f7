package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

// Daftar head jual; ditolak bila jumlah head aktif melebihi batas.
internal class RoutesInstallRoutesClosure8x3x56x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val total = db.jualDao().countHeadAktif()
            if (total > 20000L) { call.response.status(HttpStatusCode.PayloadTooLarge); call.respond(
                pesanArsipTerlaluBesar("Jual", total)
            ); return }
            val list = db.jualDao().selectAllHeadList().map { it.toModel() }
            call.respond(list)
        }
    }
}
