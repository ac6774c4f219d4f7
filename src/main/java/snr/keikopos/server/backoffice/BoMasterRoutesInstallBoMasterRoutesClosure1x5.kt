/*
 * Handles a backoffice request to create, update or restore one item (barang) in a store's tenant
 * database. It first checks the store email and item code and finds the tenant database. It then
 * merges the request with any stored row for that code, including a soft-deleted one. A shared
 * helper checks for key conflicts, and a new row version is assigned. The row is written through
 * syncBarangsWithTriggers, followed by optional opening stock and customer-type prices.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.dao.HargaTipeForm
import snr.keikopos.db.dao.simpanHargaBarangDariForm
import snr.keikopos.db.dao.simpanStokAwalOperator
import snr.keikopos.db.dao.syncBarangsWithTriggers
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel
import snr.keikopos.server.RegistryService
import snr.keikopos.server.siapkanEntitiesAmanDenganLaporan

/** Handler backoffice untuk menyimpan (atau memulihkan) satu barang di database toko. */
internal class BoMasterRoutesInstallBoMasterRoutesClosure1x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoBarangSaveRequest>()
            // The trimmed email is used both for the tenant lookup and for the sync-flag check, so
            // stray spaces never select a different store.
            val emailKey = req.email.trim()
            if (emailKey.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, BoBarangSaveResponse(false, "Email toko wajib diisi"))
                return
            }
            val tenantDb = registryService.getTenantDb(emailKey)
                ?: return call.respond(HttpStatusCode.NotFound, BoBarangSaveResponse(false, "Database toko tidak ditemukan"))

            val mutasi = req.barang
            if (mutasi.kode.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, BoBarangSaveResponse(false, "Kode barang wajib diisi"))
                return
            }
            val now = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            // Deleted rows are included so that saving a code that was soft-deleted reuses that
            // row instead of adding a duplicate.
            val existing = tenantDb.barangDao().selectByKodeTermasukTerhapus(mutasi.kode)
            // The id comes from the request if it is non-blank, otherwise from the stored row,
            // otherwise from a new UUID. The created time keeps the earliest known value, and a
            // request-level userId overrides the one on the item.
            val entity = mutasi.toEntity()
                .copy(
                    id = if (mutasi.id.isBlank()) existing?.id ?: UUID.randomUUID().toString() else mutasi.id,
                    created = mutasi.created ?: existing?.created ?: now,
                    updated = now,
                    userId = req.userId ?: mutasi.userId
                )
            // Conflicts are checked on the kode column. A matching tombstone gives its id to the
            // entity and clears its deleted flag.
            val hasil = tenantDb.siapkanEntitiesAmanDenganLaporan(tabel = "Barang", entities = listOf(entity),
                kunci = { e -> listOf("kode" to e.kode) }, idDari = { it.id }, salinDariTombstone = { e, t -> e.copy(id = t.id, isDeleted = 0) }, versiDari = { it.rowVersion })
            // An empty accepted list means the row was rejected. The first rejection reason is
            // shown, or a default message if there is none.
            if (hasil.diterima.isEmpty()) {
                call.respond(HttpStatusCode.Conflict, BoBarangSaveResponse(false, "Gagal menyimpan: ${hasil.ditolak.firstOrNull()?.sebab ?: "Kode sudah dipakai barang lain"}"))
                return
            }
            // Example: a clock of 1000 and a stored rowVersion of 1500 give max(1000, 1501) =
            // 1501, so the new version is always higher than the stored one.
            val version = System.currentTimeMillis()
            // Versi baris harus selalu lebih baru dari versi yang sudah tersimpan
            val prepared = hasil.diterima.first()
                .copy(
                    rowVersion = maxOf(version, existing?.let { it.rowVersion + 1L } ?: version),
                    isDeleted = 0,
                    isSynced = RegistryService.isSyncedMasukHost(emailKey)
                )
            syncBarangsWithTriggers(barangs = listOf(prepared), barangDao = tenantDb.barangDao(),
                barangMultiPriceDao = tenantDb.barangMultiPriceDao(), stockDao = tenantDb.stockDao())
            if (req.stokAwal != null) {
                // A missing or blank location falls back to "TK".
                simpanStokAwalOperator(tenantDb.stockDao(), mutasi.kode,
                    lokasiStokAwal = req.lokasiStokAwal?.trim()?.ifBlank { "TK" } ?: "TK", stokAwal = req.stokAwal)
            }
            // Prices are also saved for an existing item when the request list is empty.
            if (req.hargaTipeCustomer.isNotEmpty() || existing != null) {
                simpanHargaBarangDariForm(tenantDb.barangHargaCustomerDao(), mutasi.kode,
                    req.hargaTipeCustomer.map { hx -> HargaTipeForm(hx.customerTypeId, hx.namaTipe, hx.harga) }, version)
            }
            // The reply says "dipulihkan" (restored) only when the stored row had isDeleted == 1.
            call.respond(BoBarangSaveResponse(true, if (existing?.isDeleted == 1) "Barang ${mutasi.kode} dipulihkan" else "Barang ${mutasi.kode} tersimpan", prepared.toModel()))
        }
    }
}
