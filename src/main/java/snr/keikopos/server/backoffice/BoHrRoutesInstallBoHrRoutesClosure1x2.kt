/*
 * Creates or updates an employee record in the store database found from the sender's email. The
 * handler reads the form, resolves the tenant database, checks the name, picks an id, then upserts
 * the entity with a new row version and answers with a success flag and message.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.entities.KaryawanEntity
import snr.keikopos.server.RegistryService

/**
 * Tambah/ubah master Karyawan: UPSERT ke database toko milik email pengirim.
 */
internal class BoHrRoutesInstallBoHrRoutesClosure1x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val req = context.call.receive<BoKaryawanForm>()
        // The email is trimmed before lookup; a null database stops the request with 404 before
        // anything is read or written.
        val db = tenant(registryService, req.email.trim())
        if (db == null) {
            context.call.response.status(HttpStatusCode.NotFound)
            return context.call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
        }
        val nama = req.nama.trim()
        // A name that is empty after trimming is rejected with 400, so no row is written.
        if (nama.isEmpty()) {
            context.call.response.status(HttpStatusCode.BadRequest)
            return context.call.respond(BoAksiResponse(false, "Nama karyawan wajib diisi"))
        }
        // id dari form, lalu kode, lalu UUID baru
        val id = req.id?.takeIf { it.isNotBlank() }
            ?: req.kode?.trim()?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString()

        val dao = db.karyawanDao()
        // The current row is read only for its rowVersion; null means a new employee.
        val existing = dao.selectById(id)
        // Example: now 1000 with stored version 1500 gives 1501; with no row it gives 1000.
        val now = System.currentTimeMillis()
        dao.upsert(
            KaryawanEntity(
                id, nama,
                req.nik.opsional(), req.npwp.opsional(),
                req.jabatan.opsional(), req.alamat.opsional(), req.telepon.opsional(),
                req.tanggalMasuk.opsional(), req.statusPtkp.opsional(),
                req.gajiPokok ?: 0.0,
                req.aktif ?: 1, req.keterangan.opsional(),
                // versi baris selalu naik, minimal waktu sekarang
                maxOf(now, (existing?.rowVersion ?: 0L) + 1L),
                0, 1,
            ),
        )
        context.call.respond(BoAksiResponse(true, "Karyawan '$nama' tersimpan"))
    }
}
