/*
 * Handles a request that restores a deleted purchase return in a store's database and then updates
 * the supplier balance. The handler reads email from the query and noTrx from the path, resolves
 * the store database through the registry, and loads the return head. Only a head marked deleted
 * is passed, with its inputs, to the restoring callback through dalamTransaksiTulis. Afterwards
 * perbaruiSaldoSupplier runs for the head's supplier before the success reply.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/** Pulihkan retur beli di DB toko dan perbarui saldo supplier. */
internal class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x3x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val noTrx = call.parameters["noTrx"]?.trim().orEmpty()
            // Both values are trimmed first, so a value of only whitespace also gets a 400
            // response.
            if (email.isBlank() || noTrx.isBlank()) {
                call.respond(
                    HttpStatusCode.BadRequest,
                    BoAksiResponse(success = false, message = "email dan noTrx wajib diisi")
                )
                return
            }

            // A null result ends the request with 404 through return call.respond.
            val tenantDb = tenant(registryService, email)
                ?: return call.respond(
                    HttpStatusCode.NotFound,
                    BoAksiResponse(success = false, message = "Database toko tidak ditemukan")
                )

            val head = tenantDb.returBeliDao().selectHeadByNoTrx(noTrx)
                ?: return call.respond(
                    HttpStatusCode.NotFound,
                    BoAksiResponse(success = false, message = "Retur tidak ditemukan")
                )

            // An isDeleted of 0 means the return is active, and any other value goes on to
            // restore.
            if (head.isDeleted == 0) {
                // Sudah aktif; balas sukses tanpa efek (idempoten).
                call.respond(BoAksiResponse(success = true, message = "Retur sudah aktif"))
                return
            }

            dalamTransaksiTulis(
                tenantDb,
                BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x3x4x1(tenantDb, noTrx, email, head)
            )

            // Setelah retur dipulihkan, hitung ulang saldo supplier.
            perbaruiSaldoSupplier(tenantDb, email, head.supplier)

            call.respond(BoAksiResponse(success = true, message = "Retur beli $noTrx dipulihkan"))
        }
    }
}
