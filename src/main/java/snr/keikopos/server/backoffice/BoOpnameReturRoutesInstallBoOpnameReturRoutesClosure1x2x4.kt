/*
 * Restores a soft-deleted sales return for the store database found by the email query parameter.
 * It checks the inputs and finds the tenant and the return head, then hands the restore to a
 * write-transaction handler and afterwards reconciles the customer's balance.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.RekonsiliasiSaldoPihak
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/** Pulihkan retur jual yang sudah di-soft-delete. */
internal class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x2x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val noTrx = call.parameters["noTrx"]?.trim() ?: ""
            // A missing parameter becomes an empty string after trim, so missing and blank values
            // both fail here.
            if (email.isBlank() || noTrx.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "email dan noTrx wajib diisi"))
                return
            }
            val tenantDb = tenant(registryService, email) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val head = tenantDb.returJualDao().selectHeadByNoTrx(noTrx) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Retur tidak ditemukan"))
                return
            }
            // An isDeleted of 0 means the return is already active, so a repeated request succeeds
            // without writing.
            if (head.isDeleted == 0) {
                call.respond(BoAksiResponse(true, "Retur sudah aktif"))
                return
            }
            dalamTransaksiTulis(
                tenantDb,
                BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x2x4x1(tenantDb, noTrx, email, head),
            )
            // This runs only after the transaction call. A null customer is passed as an empty
            // string.
            RekonsiliasiSaldoPihak.pelanggan(
                tenantDb.customerDao(),
                tenantDb.jualDao(),
                head.customer?.trim() ?: "",
            )
            call.respond(BoAksiResponse(true, "Retur jual $noTrx dipulihkan"))
        }
    }
}
