/*
 * Receives a pushed list of batch stock rows for the tenant named by the email path parameter,
 * after an auth check and a tenant database lookup. Rows pass through
 * siapkanEntitiesAmanDenganLaporan, keyed on kodeBarang, noBatch and lokasi; accepted rows are
 * upserted and the rejected ones are reported back.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BatchStockModel
import snr.keikopos.models.toEntity

/**
 * Handler push batch stok untuk tenant `{email}`.
 * Entitas disiapkan lewat penjaga upsert master, lalu yang diterima di-upsert by id.
 */
internal class RoutesInstallRoutesClosure8x3x38x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The !! throws if the route supplies no email parameter.
            val email = call.parameters["email"]!!
            // Auth is checked before the tenant lookup, so an unauthorized caller cannot tell
            // whether a tenant exists.
            if (!requireValidAuth(call, email)) { call.respond(HttpStatusCode.Unauthorized); return }
            // A null from getTenantDb answers 404 and ends the handler before the body is read.
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound); return
            }
            val models = call.receive<List<BatchStockModel>>()
            val entities = models.map { it.toEntity() }

            val hasil = db.siapkanEntitiesAmanDenganLaporan(
                tabel       = "BatchStock",
                entities    = entities,
                kunci       = { listOf("kodeBarang" to it.kodeBarang, "noBatch" to it.noBatch, "lokasi" to it.lokasi) },
                idDari      = { it.id },
                salinDariTombstone = { e, t -> e.copy(id = t.id) },
                versiDari   = { it.rowVersion },
            )

            // Entitas yang diterima disimpan dengan status sinkron host dan versi baris = waktu sekarang.
            val applied = System.currentTimeMillis()
            hasil.diterima.forEach { raw ->
                db.batchStockDao().upsert(
                    raw.copy(
                        isSynced = RegistryService.isSyncedMasukHost(email),
                        rowVersion = applied,
                    )
                )
            }

            // Only the accepted count is sent, together with the rejected rows from the guard.
            call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
        }
    }
}
