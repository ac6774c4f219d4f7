/*
 * Pushes one multi-price row for a tenant. The request body becomes a single entity and is
 * screened by siapkanEntitiesAmanDenganLaporan. Only the accepted entities are upserted, and the
 * reply reports the accepted count and the rejected entries.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x48x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
                ?: return call.respond(HttpStatusCode.NotFound)

            val payload = call.receive<BarangMultiPriceModel>()
            val masuk = listOf(payload.toEntity())

            val hasil = db.siapkanEntitiesAmanDenganLaporan(
                "BarangMultiPrice",
                masuk,
                { e ->
                    listOf(
                        "kode" to (e.kode ?: ""),
                        "satuan" to (e.satuan ?: ""),
                    )
                },
                { it.id },
                { e, b -> e.copy(id = b.id) },
                { it.rowVersion },
            )

            val now = System.currentTimeMillis()
            val dao = db.barangMultiPriceDao()
            dao.upsert(hasil.diterima.map {
                // All accepted rows get the same current timestamp as rowVersion, replacing the
                // value read by the lambda above.
                it.copy(
                    rowVersion = now,
                    isSynced = RegistryService.isSyncedMasukHost(email),
                )
            })

            call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
        }
    }
}
