/*
 * Handles a request that saves a mapping from a function code to an account code in the tenant
 * database found by the trimmed email. Checks run in order, and the first failure responds and
 * returns; only when all of them pass is the row upserted and a success message sent.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.server.RegistryService

/**
 * Simpan ConnectedCOA (mapping FunctionCode -> KodeAkun) ke database tenant milik email.
 * function_code harus unik; id kosong berarti entri baru.
 */
internal class BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x7(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoConnectedCoaForm>()
            val db = tenant(registryService, req.email.trim()) ?: return run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            }
            val functionCode = req.functionCode.trim()
            if (functionCode.isEmpty()) return call.respond(
                HttpStatusCode.BadRequest, BoAksiResponse(false, "Function code wajib diisi")
            )
            val kodeAkun = req.kodeAkun.trim()
            if (kodeAkun.isEmpty()) return call.respond(
                HttpStatusCode.BadRequest, BoAksiResponse(false, "Kode akun wajib diisi")
            )
            val akun = db.akunDao().selectByKodeAkun(kodeAkun)
            // An account marked deleted (isDeleted not 0) is rejected the same way as one that
            // does not exist.
            if (akun == null || akun.isDeleted != 0) return call.respond(
                HttpStatusCode.BadRequest, BoAksiResponse(false, "Kode akun tidak dikenal")
            )
            // The comparison ignores case, so a stored "KAS" blocks a new "kas". When an id is
            // sent, that row itself is skipped, so an edit can keep its own code.
            val samaFunction = db.connectedAccountDao().selectAllList()
                .firstOrNull { it.functionCode.equals(functionCode, ignoreCase = true) && (req.id.isNullOrBlank() || it.id != req.id) }
            if (samaFunction != null) return call.respond(
                HttpStatusCode.Conflict, BoAksiResponse(false, "Function code '$functionCode' sudah dipakai")
            )
            // A blank id is treated like a missing one and gets a fresh UUID.
            val id = req.id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
            // For a new id, lama is null, so keterangan falls back to the function code, serverId
            // stays null and versiBaru receives null.
            val lama = db.connectedAccountDao().selectAllList().firstOrNull { it.id == id }
            db.connectedAccountDao().upsert(
                ConnectedAccountEntity(
                    id = id,
                    functionCode = functionCode,
                    kodeAkun = kodeAkun,
                    keterangan = req.keterangan?.trim().orEmpty().ifEmpty { lama?.keterangan ?: functionCode },
                    rowVersion = versiBaru(lama?.rowVersion),
                    1,
                    serverId = lama?.serverId
                )
            )
            // No status is given here, so the default success status is used.
            call.respond(BoAksiResponse(true, "Connected COA '$functionCode' tersimpan"))
        }
    }
}
