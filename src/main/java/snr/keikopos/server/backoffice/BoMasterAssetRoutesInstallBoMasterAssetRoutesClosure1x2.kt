/*
 * Creates or updates one tiered-price row for an item in a store's tenant database. The flow is:
 * receive the form, resolve the tenant by trimmed email, require a unit, reject a clashing unit,
 * then upsert. Each failure sets a status, responds with a BoAksiResponse and returns early.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.entities.BarangMultiPriceEntity
import snr.keikopos.server.RegistryService

/**
 * Tambah/ubah harga bertingkat satu barang. Form: email, id, kode, satuan,
 * qty, harga, hargaGab, barcode. Satuan unik per barang (tanpa membedakan
 * huruf besar-kecil); duplikat ditolak.
 */
internal class BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure1x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val req = call.receive<BoMultiPriceForm>()
            val db = tenant(registryService, req.email.trim()) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val satuan = req.satuan.trim()
            if (satuan.isEmpty()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoAksiResponse(false, "Satuan wajib diisi"))
                return
            }
            val kode = req.kode.trim()
            val mpDao = db.barangMultiPriceDao()
            // Soft-deleted rows are fetched but only rows with isDeleted == 0 count. The row being
            // edited is skipped by id, so re-saving it under its own unit passes. A null request
            // id is compared as "".
            val duplikat = mpDao.selectByKodeIncludeDeleted(kode)
                .any { it.isDeleted == 0 && it.satuan?.trim().equals(satuan, ignoreCase = true) && it.id != (req.id ?: "") }
            if (duplikat) {
                call.response.status(HttpStatusCode.Conflict)
                call.respond(BoAksiResponse(false, "Satuan '$satuan' sudah dipakai harga bertingkat barang ini"))
                return
            }
            // When this row exists, it supplies the kept id and the previous rowVersion.
            val lama = req.id?.let { mpDao.selectById(it) }
            val now = System.currentTimeMillis()
            // The id is the stored row's id, else a non-blank request id, else a fresh UUID.
            // rowVersion always rises even if the clock lags: old 5000 and now 4000 give 5001. A
            // blank barcode is saved as null.
            val entity = BarangMultiPriceEntity(
                lama?.id ?: req.id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
                kode,
                satuan,
                req.qty,
                req.harga,
                req.hargaGab,
                req.barcode?.trim()?.takeIf { it.isNotEmpty() },
                maxOf(now, (lama?.rowVersion ?: 0L) + 1L),
                0,
                1,
            )
            mpDao.upsert(entity)
            call.respond(BoAksiResponse(true, "Harga bertingkat '$satuan' tersimpan"))
        }
    }
}
