/*
 * Applies the fix of old receipts' payment methods to one tenant's store database, but only when
 * the JSON body carries the confirmation word. The body holds both the confirmation and the tenant
 * email.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.normalkanMetodeBayarNotaLama
import snr.keikopos.server.RegistryService

/**
 * MENORMALKAN metode bayar nota lama (BAHAYA — harus terkonfirmasi HITUNG).
 */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x21(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoBahayaRequest>()
            // The confirmation is checked before the tenant lookup, so a wrong word touches no
            // database, and trimming plus uppercasing lets " hitung " pass.
            if (req.konfirmasi.trim().uppercase() != "HITUNG") {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Ketik HITUNG untuk konfirmasi"))
                return
            }
            val toko = installBoToolsRoutesTenant(registryService, req.email.trim()) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            // Passing true applies the changes, while the preview handler passes false.
            val hasil = toko.normalkanMetodeBayarNotaLama(true)
            call.respond(
                BoAksiResponse(
                    true,
                    "Metode bayar dinormalkan: ${hasil.notaSalahMetode} nota diperbaiki, " +
                        "${hasil.bankDikosongkan} akun bank dikosongkan"
                )
            )
        }
    }
}
