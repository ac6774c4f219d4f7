/*
 * Restores a sales receipt whose head is marked deleted, for a back-office request. It resolves
 * the caller's email, finds the store database through the registry and loads the receipt head by
 * its trimmed transaction number. It then runs the restore inside a single write transaction. A
 * missing store or receipt gets a 404; an already live receipt succeeds without writing.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

internal class BoVoidRoutesInstallBoVoidRoutesClosure1x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val noTrx = call.parameters["noTrx"]?.trim().orEmpty()
            // The body is read once as text, so it can still serve as the email fallback below.
            val rawBody = call.receiveText()
            // query "email" lebih dulu, lalu header, lalu isi body bila masih kosong
            val emailDirect = (call.request.queryParameters["email"]
                ?: call.request.headers["X-User-Email"]
                ?: "").trim()
            val email = if (emailDirect.isBlank()) {
                try {
                    // If the body is malformed or lacks an email, the email becomes empty instead
                    // of failing the request, and the tenant lookup decides the outcome.
                    boVoidJson.decodeFromString<BoVoidRequest>(rawBody).email.trim()
                } catch (_: Exception) {
                    ""
                }
            } else {
                emailDirect
            }

            val db = tenant(registryService, email) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val dao = db.jualDao()
            val head = dao.selectHeadByNoTrx(noTrx) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Nota tidak ditemukan: $noTrx"))
                return
            }
            // Only 0 counts as live; any other value is treated as deleted and restored.
            if (head.isDeleted == 0) {
                // idempoten: sudah hidup
                call.respond(BoAksiResponse(true, "Nota sudah hidup: $noTrx"))
                return
            }
            val isHost = RegistryService.isSyncedMasukHost(email)
            // The current epoch millisecond becomes masukId and goes into the transaction along
            // with isHost and now.
            val masukId = System.currentTimeMillis()
            val now = voidSekarang()
            db.dalamTransaksiTulis(
                BoVoidRoutesInstallBoVoidRoutesClosure1x2x1(db, masukId, head, isHost, noTrx, now, email)
            )
            call.respond(BoAksiResponse(true, "Nota $noTrx dipulihkan"))
        }
    }
}
