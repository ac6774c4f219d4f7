/*
 * Answers every connected CoA delete request with 409 Conflict and a message telling the user to
 * point the function at another account through Simpan; the received BoIdRequest is not used.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x8 : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // The request body is read, but deletion is always refused.
        call.receive<BoIdRequest>()
        call.response.status(HttpStatusCode.Conflict)
        call.respond(BoAksiResponse(false, "Connected CoA tidak bisa dihapus (tabel tanpa penanda hapus). Arahkan fungsinya ke akun lain lewat Simpan."))
    }
}
