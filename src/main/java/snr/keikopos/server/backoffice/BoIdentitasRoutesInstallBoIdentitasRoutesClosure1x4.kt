/*
 * Saves an EDC record and its matching chart-of-accounts entry in a tenant database, chosen by the
 * trimmed email in the request body. Nothing is written unless the tenant lookup succeeds and an
 * account number can be formed. A number already used by a different EDC id is rejected. Both rows
 * are then upserted with a raised rowVersion, and the reply is a BoAksiResponse with 404, 400, 409
 * or a success message.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.EDCEntity
import snr.keikopos.server.RegistryService

internal class BoIdentitasRoutesInstallBoIdentitasRoutesClosure1x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoEdcForm>()
            val db = installBoIdentitasRoutesTenant(registryService, req.email.trim())
            if (db == null) {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }

            // noAccount wins when non-blank. Otherwise a non-empty suffix goes to kodeAkunDari
            // with header 111102. With neither, the result is empty and is rejected below.
            val nomor = req.noAccount.trim().ifEmpty {
                req.suffix.orEmpty().takeIf { it.isNotEmpty() }?.let { kodeAkunDari(111102, it) } ?: ""
            }
            if (nomor.isEmpty()) {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Isi sufiks 4 digit untuk akun EDC"))
                return
            }

            // Upsert EDC beserta akun COA-nya.
            val lain = db.edcDao().selectByNoAccount(nomor)
            // Only a request that carries a different id conflicts. A request without an id takes
            // over the existing row, so resending the same number updates that row instead of
            // duplicating it.
            if (lain != null && req.id != null && lain.id != req.id) {
                call.respond(HttpStatusCode.Conflict, BoAksiResponse(false, "No. account '$nomor' sudah dipakai"))
                return
            }
            // Id order is the row already holding this number, then a non-blank request id, then a
            // fresh UUID.
            val targetId = lain?.id ?: req.id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
            val lama = db.edcDao().selectById(targetId)
            // rowVersion is the larger of the clock and the previous version plus one, so it
            // always rises. A previous 5000 with a clock of 4000 gives 5001.
            val now = System.currentTimeMillis()
            val bank = req.bank?.trim()?.takeIf { it.isNotEmpty() }
            db.edcDao().upsert(
                EDCEntity(
                    id = targetId,
                    noAccount = nomor,
                    bank = bank,
                    rowVersion = maxOf(now, (lama?.rowVersion ?: 0L) + 1L),
                    isDeleted = 0,
                    isSynced = 1,
                ),
            )
            // The account keeps its earlier fields and serverId. A given bank name replaces the
            // account name, which falls back to the old name and then to the number itself.
            val akunLama = db.akunDao().selectById(nomor)
            db.akunDao().upsert(
                AkunEntity(
                    kodeAkun = nomor,
                    headerId = 111102,
                    nama = bank ?: akunLama?.nama ?: nomor,
                    normalPost = akunLama?.normalPost ?: "Debet",
                    saldoAwal = akunLama?.saldoAwal ?: 0.0,
                    isBalanceSheet = akunLama?.isBalanceSheet ?: 1,
                    isIncomeStatement = akunLama?.isIncomeStatement ?: 0,
                    rowVersion = maxOf(now, (akunLama?.rowVersion ?: 0L) + 1L),
                    isDeleted = 0,
                    isSynced = 1,
                    serverId = akunLama?.serverId,
                ),
            )
            call.respond(BoAksiResponse(true, "EDC '$nomor' tersimpan"))
        }
    }
}
