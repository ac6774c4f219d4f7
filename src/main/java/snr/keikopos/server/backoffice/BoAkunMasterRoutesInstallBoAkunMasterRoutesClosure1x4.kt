/*
 * Creates or updates a chart-of-accounts entry in a tenant database. It reads a BoCoaForm, finds
 * the tenant database by trimmed email, settles the account code, checks code and name, then
 * upserts an AkunEntity that merges form values over any existing row. Failures answer with a
 * false BoAksiResponse and status 404 or 400.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.server.RegistryService

/** Tambah/ubah akun dalam COA. */
internal class BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoCoaForm>()
            val db = tenant(registryService, req.email.trim()) ?: run {
                call.response.status(HttpStatusCode.NotFound); call.respond(BoAksiResponse(false, "Database toko tidak ditemukan")); return
            }
            // A blank kodeAkun is built with kodeAkunDari only when headerId is above zero and
            // suffix is non-empty; a null headerId counts as 0, so the code stays empty and the
            // 400 below is sent.
            val kode = req.kodeAkun.trim().ifEmpty {
                val h = req.headerId ?: 0; val s = req.suffix.orEmpty()
                if (h > 0 && s.isNotEmpty()) kodeAkunDari(h, s) else ""
            }
            if (kode.isEmpty()) {
                call.response.status(HttpStatusCode.BadRequest); call.respond(BoAksiResponse(false, "Pilih header akun dan isi sufiks 4 digit")); return
            }
            val nama = req.nama.trim()
            if (nama.isEmpty()) {
                call.response.status(HttpStatusCode.BadRequest); call.respond(BoAksiResponse(false, "Nama akun wajib diisi")); return
            }
            val dao = db.akunDao()
            // lama is null for a new code, so every field falls back to its default; otherwise its
            // rowVersion feeds versiBaru and its serverId is kept. The row is always written as
            // not deleted and synced, so a deleted code is restored.
            val lama = dao.selectById(kode)
            // Nilai yang tidak dikirim diambil dari akun lama, lalu dari bawaan.
            db.akunDao().upsert(
                AkunEntity(
                    kodeAkun = kode,
                    headerId = req.headerId ?: lama?.headerId ?: 1,
                    nama = nama,
                    normalPost = req.normalPost?.trim()?.ifEmpty { null } ?: (lama?.normalPost ?: "D"),
                    saldoAwal = req.saldoAwal ?: lama?.saldoAwal ?: 0.0,
                    isBalanceSheet = req.isBalanceSheet ?: lama?.isBalanceSheet ?: 0,
                    isIncomeStatement = req.isIncomeStatement ?: lama?.isIncomeStatement ?: 0,
                    rowVersion = versiBaru(lama?.rowVersion),
                    isDeleted = 0, isSynced = 1, serverId = lama?.serverId,
                ),
            )
            // Success uses the default status and echoes the stored code.
            call.respond(BoAksiResponse(true, "Akun '$kode' tersimpan"))
        }
    }
}
