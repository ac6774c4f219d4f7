/*
 * Creates or updates a supplier in a store's own database from a backoffice form. The store
 * database is found from the trimmed email, the code is checked for presence and conflicts, and
 * then the form values are merged with any existing row and upserted. Each failed check sets a
 * status, responds with a failure message and returns before anything is written.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.server.RegistryService
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Simpan master supplier ke database toko. created diawetkan saat update;
 * saldo disinkronkan dengan selisih (saldoAwal-saldoAwalLama) tanpa menyentuh hutang.
 */
internal class BoPihakRoutesInstallBoPihakRoutesClosure1x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoPihakForm>()
            // A null result ends the request with 404 before the supplier code is even checked.
            val db = installBoPihakRoutesTenant(registryService, req.email.trim()) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val kode = req.kode.trim()
            if (kode.isEmpty()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoAksiResponse(false, "Kode supplier wajib diisi"))
                return
            }

            // A null or blank id, or an id with no matching row, leaves lama null, so a fresh UUID
            // is used and the save becomes an insert.
            val lama = req.id?.takeIf { it.isNotBlank() }?.let { db.supplierDao().selectById(it) }

            // Konflik: kode dipakai supplier LAIN (bukan yang sedang di-edit) -> tolak (409).
            val bentrok = db.supplierDao().selectByKode(kode)
            // A row with the same code blocks the save only if it is not soft-deleted and has a
            // different id from the one being edited; for a new supplier the id compared against
            // is the empty string.
            if (bentrok != null && bentrok.isDeleted == 0 && bentrok.id != (lama?.id ?: req.id ?: "")) {
                call.response.status(HttpStatusCode.Conflict)
                call.respond(BoAksiResponse(false, "Kode supplier $kode sudah dipakai"))
                return
            }

            val now = System.currentTimeMillis()
            val nowStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            // Saldo moves only by the change in opening balance: old saldo 500 and saldoAwal 100,
            // new saldoAwal 300, give saldo 700. rowVersion always grows even if the stored value
            // is ahead of the clock.
            db.supplierDao().upsert(
                SupplierEntity(
                    id = lama?.id ?: UUID.randomUUID().toString(),
                    kode = kode,
                    nama = req.nama.trim().takeIf { it.isNotEmpty() },
                    alamat = req.alamat?.trim()?.takeIf { it.isNotEmpty() },
                    telepon = req.tlp?.trim()?.takeIf { it.isNotEmpty() },
                    email = req.emailKontak?.trim()?.takeIf { it.isNotEmpty() } ?: lama?.email,
                    npwp = req.npwp?.trim()?.takeIf { it.isNotEmpty() } ?: lama?.npwp,
                    cp = req.cp?.trim()?.takeIf { it.isNotEmpty() } ?: lama?.cp,
                    notes = req.notes?.trim()?.takeIf { it.isNotEmpty() } ?: lama?.notes,
                    saldoAwal = req.saldoAwal ?: lama?.saldoAwal,
                    kurangBayar = lama?.kurangBayar,
                    bayar = lama?.bayar,
                    saldo = (lama?.saldo ?: 0.0) + ((req.saldoAwal ?: lama?.saldoAwal ?: 0.0) - (lama?.saldoAwal ?: 0.0)),
                    created = lama?.created ?: nowStr,
                    upDate = nowStr,
                    userId = lama?.userId,
                    rowVersion = maxOf(now, (lama?.rowVersion ?: 0L) + 1L),
                    isDeleted = 0,
                    1,
                )
            )
            // Sent only after the upsert call has returned.
            call.respond(BoAksiResponse(true, "Supplier '$kode' tersimpan"))
        }
    }
}
