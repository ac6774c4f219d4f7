/*
 * Accepts a batch of product variants for the tenant named by the email path parameter: it
 * resolves the tenant database, converts and flags each model, filters them through
 * siapkanEntitiesAmanDenganLaporan, then upserts the accepted rows and reports the accepted count
 * and rejected items.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BarangVarianModel
import snr.keikopos.models.toEntity

class RoutesInstallRoutesClosure8x3x49x2(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend operator fun invoke(context: RoutingContext) {
        // A missing email parameter makes the non-null assertion throw here.
        val email   = context.call.parameters["email"]!!
        // An unknown tenant gets 404 before the request body is read.
        val tenants  = registryService.getTenantDb(email)
            ?: return context.call.respond(HttpStatusCode.NotFound)
        val incoming = context.call.receive<List<BarangVarianModel>>()

        // Stamp each incoming variant with the tenant's sync flag; the current time comes after the guard
        val incomingEntity = incoming.map { model ->
            val entity           = model.toEntity()
            val syncedMasukHost  = RegistryService.isSyncedMasukHost(email)
            entity.copy(
                isSynced           = syncedMasukHost
            )
        }

        // Rows are matched on the trimmed barcode, and a null or blank barcode gives no key; a
        // tombstone match reuses that row's id.
        val hasil = tenants.siapkanEntitiesAmanDenganLaporan(
            tabel          = "BarangVarian",
            entities       = incomingEntity,
            kunci          = { e -> listOfNotNull(e.barcode?.trim()?.takeIf { it.isNotBlank() }?.let { "barcode" to it }) },
            idDari         = { it.id },
            salinDariTombstone = { e, baris -> e.copy(id = baris.id) },
            versiDari      = { it.rowVersion }
        )

        // rowVersion is replaced only after the check, so versiDari compares the versions the
        // client sent.
        tenants.barangVarianDao().upsert(hasil.diterima.map { it.copy(rowVersion = System.currentTimeMillis()) })
        context.call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
    }
}
