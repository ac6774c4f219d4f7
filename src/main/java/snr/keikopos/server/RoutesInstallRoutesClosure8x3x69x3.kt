/*
 * Accepts one BiayaModel for the tenant named by the email path parameter, or answers 404 when no
 * tenant database exists. The entity goes through the database's batch preparation step, and each
 * entity it accepts is upserted. The reply gives the accepted count together with the ditolak
 * result.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BiayaModel
import snr.keikopos.models.toEntity

class RoutesInstallRoutesClosure8x3x69x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!

            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            // The body is read only after the tenant check, so an unknown email gets 404 without
            // its body being parsed.
            val model = call.receive<BiayaModel>()
            val entityBaru = listOf(model.toEntity())
            // The lambdas supply the natural key, the entity id, a copy that takes the id of a
            // given row (baris), and the rowVersion for the preparation step.
            val dak = db.siapkanEntitiesAmanDenganLaporan(
                "Biaya",
                entityBaru,
                { listOf("kode" to it.kode) }, // "kode" sebagai natural key
                { it.id },
                { entity, baris -> entity.copy(id = baris.id) },
                { it.rowVersion }
            )

            // One timestamp is taken for the whole batch so every accepted row gets the same
            // rowVersion.
            val nowMillis = System.currentTimeMillis()
            dak.diterima.forEach { diterima ->
                db.biayaDao().upsert(
                    diterima.copy(
                        rowVersion = nowMillis,
                        isSynced = RegistryService.isSyncedMasukHost(email)
                    )
                )
            }

            call.respondBatchPush(dak.diterima.size, dak.ditolak)
        }
    }
}
