/*
 * Ktor POST handler that reads an email and an active flag, asks SupportMode to change the
 * super-admin list, and answers with SupportAdminResponse. A blank email or any exception from the
 * change gives 400 with a message. On success it logs the change and returns the sorted list and
 * its source.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Handler POST: ubah daftar super-admin dari panel admin.
 *
 * Body: { "email": ..., "aktif": ... }; "aktif" default true bila kosong/tidak valid.
 */
internal class RoutesInstallRoutesClosure3x5 : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val req = call.receive<Map<String, String>>()
        val email = req["email"]?.trim().orEmpty()
        // Only exactly "true" or "false" parse; "TRUE", "1" or a missing key all become true.
        val aktif = req["aktif"]?.toBooleanStrictOrNull() ?: true

        // Trimming happens first, so "   " or a missing email stops here before SupportMode is
        // touched.
        if (email.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(SupportAdminResponse(false, "Email wajib diisi"))
            return
        }

        // Any exception becomes a 400 carrying its message, and return ends the handler.
        val daftar = try {
            SupportMode.ubahSuperAdmin(email, aktif)
        } catch (e: Exception) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(SupportAdminResponse(false, e.message ?: "Gagal mengubah daftar"))
            return
        }
        logger.info(
            "[Support] daftar super-admin diubah dari panel admin: email={} aktif={} -> {}", email, aktif, daftar
        )
        // Sorted so the result matches the GET listing's order.
        call.respond(SupportAdminResponse(true, admins = daftar.sorted(), sumber = SupportMode.sumberDaftar()))
    }
}
