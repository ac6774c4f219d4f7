/*
 * Handles a back-office request that restores one stock opname in a tenant's database. It reads
 * the email from the query and the id from the path, finds the tenant database through the
 * registry and loads the opname by id. If the opname is not deleted, it reports success and writes
 * nothing. Otherwise it writes the restored row and applies its count to stock, then sends a
 * BoAksiResponse.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertStockOpnamesWithTriggers
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

// Restores a soft-deleted stock opname and reapplies its stock count.
internal class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x1x5(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val id = call.parameters["id"]?.trim().orEmpty()
            // Both values are trimmed first, so whitespace-only input counts as missing and gets
            // 400.
            if (email.isBlank() || id.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                return call.respond(BoAksiResponse(success = false, message = "email dan id wajib diisi"))
            }
            // If no tenant database is found, the handler sends 404 before any DAO is used.
            val tenantDb = tenant(registryService, email)
                ?: return call.respond(
                    HttpStatusCode.NotFound,
                    BoAksiResponse(success = false, message = "Database toko tidak ditemukan"),
                )
            val lama = tenantDb.stockOpnameDao().selectById(id)
                ?: return call.respond(
                    HttpStatusCode.NotFound,
                    BoAksiResponse(success = false, message = "Opname tidak ditemukan"),
                )
            // A repeated restore request succeeds here without writing again, so stock is not
            // applied a second time.
            if (lama.isDeleted == 0) {
                return call.respond(BoAksiResponse(success = true, message = "Opname sudah aktif"))
            }
            // The new row version must be newer than the stored one.
            val versi = maxOf(System.currentTimeMillis(), lama.rowVersion + 1L)
            tenantDb.dalamTransaksiTulis {
                // Only isDeleted, rowVersion and isSynced change. For example, a clock of 1000 and
                // a stored rowVersion of 1500 give versi 1501.
                val restored = lama.copy(
                    isDeleted = 0,
                    rowVersion = versi,
                    isSynced = RegistryService.isSyncedMasukHost(email),
                )
                upsertStockOpnamesWithTriggers(listOf(restored), emptyList(), tenantDb.stockOpnameDao(), tenantDb.stockDao())
                // A null sekarang count is applied as 0.0, and the location passes through
                // lokasiStok first.
                terapkanStokVarianUnitBatchOpname(
                    tenantDb,
                    lama.kodeBarang,
                    lokasiStok(lama.lokasi),
                    lama.varianId,
                    lama.unitId,
                    lama.noBatch,
                    lama.sekarang ?: 0.0,
                )
            }
            call.respond(
                BoAksiResponse(success = true, message = "Opname ${lama.noTrx} dipulihkan"),
            )
        }
    }
}
