/*
 * Handles a Backoffice request that saves a partner record into a shop's tenant database. The form
 * is read, the tenant is resolved from the email, the name is checked, and the existing row is
 * fetched before the upsert so that its version can be exceeded. Each early exit sets the HTTP
 * status before it responds.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.entities.RekananEntity
import snr.keikopos.server.RegistryService

/**
 * Endpoint tambah/ubah rekanan dari Backoffice. Id kosong diganti UUID
 * baru; rowVersion dinaikkan ke waktu sekarang, minimal satu di atas
 * versi rekanan yang lama.
 */
class BoHrRoutesInstallBoHrRoutesClosure1x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val form = call.receive<BoRekananForm>()
        // The lookup uses the trimmed email, and a null result ends the request with 404 before
        // the name is checked.
        val tenantDb = installBoHrRoutesTenant(registryService, form.email.trim())
        if (tenantDb == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val nama = form.nama.trim()
        // A name made only of spaces is rejected as well, because it is trimmed first.
        if (nama.isEmpty()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(BoAksiResponse(false, "Nama rekanan wajib diisi"))
            return
        }
        val id = form.id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val dao = tenantDb.rekananDao()
        // The old row is read first so the new version can exceed it; for a new id lama is null
        // and the lower bound becomes 1.
        val lama = dao.selectById(id)
        // For example, an old rowVersion of 5000 and a clock of 4000 give 5001, while an old 5000
        // and a clock of 9000 give 9000.
        val sekarang = System.currentTimeMillis()
        tenantDb.rekananDao().upsert(RekananEntity(
            id,
            nama,
            form.alamat.opsional(),
            form.telepon.opsional(),
            form.kontak.opsional(),
            form.jenisProses.opsional(),
            form.npwp.opsional(),
            form.keterangan.opsional(),
            maxOf(sekarang, (lama?.rowVersion ?: 0L) + 1L),
            0,
            1
        ))
        // On success the response keeps the default status and puts the trimmed name in the
        // message.
        call.respond(BoAksiResponse(true, "Rekanan '$nama' tersimpan"))
    }
}
