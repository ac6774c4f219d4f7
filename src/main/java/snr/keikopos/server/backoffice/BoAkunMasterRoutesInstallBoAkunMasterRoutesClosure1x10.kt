/*
 * Saves a cost (biaya) record into the tenant database found by the request email, and mirrors it
 * as a chart-of-accounts entry under its header. The request goes through tenant lookup, code
 * resolution, two conflict checks, the biaya upsert and then the account upsert. Every exit
 * answers with a BoAksiResponse, and only failures set a status code.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.BiayaEntity
import snr.keikopos.server.RegistryService

/**
 * Simpan biaya: kode = headerId + sufiks. Disimpan sebagai entitas biaya dan,
 * bila header diketahui, juga sebagai kode akun di COA di bawah header itu.
 */
internal class BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x10(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routing: RoutingContext) {
        val call = routing.call
        val req = call.receive<BoBiayaForm>()
        // An unknown tenant ends the request with 404 before anything is read or written.
        val db = tenant(registryService, req.email.trim()) ?: run {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        // A nonblank code from the request is used as given; otherwise a code is built only when
        // the header is positive and the suffix is nonempty, and an empty result is rejected with
        // 400 below.
        val kode = req.kode.trim().ifEmpty {
            val header = req.headerId ?: 0
            val sufiks = req.suffix ?: ""
            if (header > 0 && sufiks.isNotEmpty()) kodeAkunDari(header, sufiks) else ""
        }
        if (kode.isEmpty()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(BoAksiResponse(false, "Pilih header biaya dan isi sufiks 4 digit"))
            return
        }
        val samaKode = db.biayaDao().selectByKode(kode)
        // The request id is used first, then the id of the row already holding this code, then a
        // new UUID. Saving a known code without an id therefore updates that row instead of
        // duplicating it.
        val id = req.id?.takeIf { it.isNotBlank() } ?: samaKode?.id ?: UUID.randomUUID().toString()
        // Baris hidup lain yang sudah memakai kode yang sama
        val konflik = db.biayaDao().selectAllList().firstOrNull {
            it.isDeleted == 0 &&
                it.kode.equals(kode, ignoreCase = true) && it.id != id
        }
        if (konflik != null) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(BoAksiResponse(false, "Kode biaya '$kode' sudah dipakai"))
            return
        }
        // A deleted row that still holds this code under a different id also blocks the save.
        if (samaKode != null && samaKode.id != id && samaKode.isDeleted != 0) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(BoAksiResponse(false, "Kode biaya '$kode' masih dipegang baris terhapus"))
            return
        }
        val existing = db.biayaDao().selectById(id)
        // A blank name keeps the stored name.
        val nama = req.nama?.trim()?.takeIf { it.isNotEmpty() } ?: existing?.nama
        db.biayaDao().upsert(
            BiayaEntity(
                id = id,
                kode = kode,
                nama = nama,
                rowVersion = versiBaru(existing?.rowVersion),
                isDeleted = 0,
                isSynced = 1
            )
        )
        // Akun biaya di COA — di bawah header yang dipilih.
        val headerId = req.headerId ?: kode.take(6).toIntOrNull() ?: 0
        // Without a header in the request, the first six characters of the code are parsed as the
        // header, so "5100010001" gives 510001. A non-numeric prefix gives 0, and no account is
        // written.
        if (headerId > 0) {
            val akunLama = db.akunDao().selectById(kode)
            // Existing account fields are kept; a new account defaults to Debet, a zero opening
            // balance and the income statement.
            val namaAkun = req.nama?.trim()?.takeIf { it.isNotEmpty() } ?: akunLama?.nama ?: kode
            db.akunDao().upsert(
                AkunEntity(
                    kodeAkun = kode,
                    headerId = headerId,
                    nama = namaAkun,
                    normalPost = akunLama?.normalPost ?: "Debet",
                    saldoAwal = akunLama?.saldoAwal ?: 0.0,
                    isBalanceSheet = akunLama?.isBalanceSheet ?: 0,
                    isIncomeStatement = akunLama?.isIncomeStatement ?: 1,
                    rowVersion = versiBaru(akunLama?.rowVersion),
                    isDeleted = 0,
                    isSynced = 1,
                    serverId = akunLama?.serverId
                )
            )
        }
        call.respond(BoAksiResponse(true, "Biaya '$kode' tersimpan"))
    }
}
