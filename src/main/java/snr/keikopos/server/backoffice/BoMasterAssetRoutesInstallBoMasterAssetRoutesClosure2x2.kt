/*
 * Saves a jenis row in the tenant database of the store named by the form's email field. The
 * request is read, the database resolved and the kode checked, then every jenis row is scanned for
 * a case-insensitive kode match before one row is upserted. Each failure sets its status before
 * the response body and returns early.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.server.RegistryService

/** POST: tambah/ubah jenis. Kunci: kode (tanpa beda huruf besar/kecil). */
internal class BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure2x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val req = call.receive<BoJenisForm>()
        val kodeStore = req.email.trim()
        // A null result means no database for that store, answered with 404.
        val db = installBoMasterAssetRoutesTenant(registryService, kodeStore)
        if (db == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val kode = req.kode.trim()
        if (kode.isEmpty()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(BoAksiResponse(false, "Kode jenis wajib diisi"))
            return
        }
        val semua = db.jenisDao().selectAllList()
        // Loads every row into memory and takes the first non-deleted one whose kode matches
        // ignoring case.
        val aktifDgnKode = semua.find { it.kode.equals(kode, ignoreCase = true) && it.isDeleted == 0 }
        // The same kode again changes that jenis; another spelling of a kode in use is refused.
        if (aktifDgnKode != null && aktifDgnKode.kode != kode) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(BoAksiResponse(false, "Kode jenis $kode sudah dipakai"))
            return
        }
        val nowMs = System.currentTimeMillis()
        val nowDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        // The live row, else a deleted one with the same kode, is reused (id and created kept)
        val existing = aktifDgnKode ?: semua.find { it.kode.equals(kode, ignoreCase = true) && it.isDeleted == 1 }
        val dao = db.jenisDao()
        val id = existing?.id ?: UUID.randomUUID().toString()
        // A missing or blank nama falls back to the kode.
        val nama = req.nama?.trim()?.takeIf { it.isNotEmpty() } ?: kode
        val created = existing?.created ?: nowDate
        // Keeps the version rising even if the clock lags: with an old rowVersion of 5000 and
        // nowMs of 4000, the result is 5001.
        val rowVersion = maxOf(nowMs, (existing?.rowVersion ?: 0L) + 1L)
        // The row is written as not deleted, so a deleted match is restored.
        dao.upsert(
            JenisEntity(
                id = id,
                kode = kode,
                nama = nama,
                created = created,
                updated = nowDate,
                rowVersion = rowVersion,
                isDeleted = 0,
                isSynced = 1,
            )
        )
        call.respond(BoAksiResponse(true, "Jenis $kode tersimpan"))
    }
}
