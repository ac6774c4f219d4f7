/*
 * Saves one unit record from a back-office POST into a store's own database. The callable class
 * lets routing install the handler. The handler reads a BoUnitForm, finds the tenant database by
 * the trimmed email, and merges the form with any existing row found by id.
 * siapkanUnitUntukDisimpan then vets the candidate, and the result is upserted. Replies are
 * BoAksiResponse: 404 without a database, 409 when vetting yields null, otherwise success.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.dao.siapkanUnitUntukDisimpan
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.server.RegistryService

/**
 * Handler POST simpan unit; dipasang oleh installBoMasterAssetRoutes.
 */
internal class BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure1x8(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        context.handleBarangUnitPost(registryService)
    }
}

/**
 * Simpan unit. Jika [siapkanUnitUntukDisimpan] mengembalikan null (barcode sudah dipakai unit aktif lain),
 * balas HTTP 409.
 */
private suspend fun RoutingContext.handleBarangUnitPost(registryService: RegistryService) {
    val req = call.receive<BoUnitForm>()
    val db = installBoMasterAssetRoutesTenant(registryService, req.email.trim())
    // When no database matches the email, the reply is 404 and no DAO is touched.
    if (db == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
        return
    }
    // A missing, blank or unknown id leaves lama null, so a new random UUID is used and created
    // and noTrxBeli stay null.
    val lama = req.id?.takeIf { it.isNotBlank() }?.let { db.barangUnitDao().selectById(it) }
    val sekarang = System.currentTimeMillis()
    
    // Blank optional text becomes null, lokasi defaults to "TK" and a blank status to "TERSEDIA";
    // rowVersion always exceeds the old version, e.g. old 5000 with now 3000 gives 5001.
    val calon = BarangUnitEntity(
        id = lama?.id ?: UUID.randomUUID().toString(),
        kodeBarang = req.kode.trim(),
        barcode = req.barcode?.trim()?.takeIf { it.isNotBlank() },
        nama = req.nama?.trim()?.takeIf { it.isNotBlank() },
        stok = req.stok,
        hpp = req.hpp,
        harga = req.harga,
        lokasi = req.lokasi?.trim()?.takeIf { it.isNotBlank() } ?: "TK",
        status = req.status.ifBlank { "TERSEDIA" },
        kodeProduksi = req.kodeProduksi?.trim()?.takeIf { it.isNotBlank() },
        noDo = req.noDo?.trim()?.takeIf { it.isNotBlank() },
        supplierKode = req.supplierKode?.trim()?.takeIf { it.isNotBlank() },
        namaSupplier = req.namaSupplier?.trim()?.takeIf { it.isNotBlank() },
        noTrxBeli = lama?.noTrxBeli, // Tetap
        warna = req.warna?.trim()?.takeIf { it.isNotBlank() },
        kondisi = req.kondisi?.trim()?.takeIf { it.isNotBlank() },
        garansi = req.garansi?.trim()?.takeIf { it.isNotBlank() },
        tanggalBeli = req.tanggalBeli?.trim()?.takeIf { it.isNotBlank() },
        created = lama?.created, // Tetap
        updated = null,
        rowVersion = maxOf(sekarang, (lama?.rowVersion ?: 0L) + 1L),
        isDeleted = 0,
        isSynced = 1 // Direset menjadi 1
    )
    val dao = db.barangUnitDao()
    val entity = siapkanUnitUntukDisimpan(dao, calon)
    if (entity == null) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(BoAksiResponse(false, "Barcode ${req.barcode} sudah dipakai unit lain yang aktif"))
        return
    }
    // The vetted entity is written, not calon, and only after the conflict check passes.
    dao.upsert(entity)
    call.respond(BoAksiResponse(true, "Unit tersimpan"))
}
