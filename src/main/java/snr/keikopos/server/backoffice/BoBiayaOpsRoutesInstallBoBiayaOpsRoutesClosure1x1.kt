/*
 * Builds the startup data for an operating-cost route: it resolves a store database from the
 * caller's email, then responds with account rows, cost rows and the next cash-in, cash-out and
 * cost numbers. A blank email ends with 400 and an unresolved store with 404, both before any
 * table is read.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoBiayaOpsRoutesInstallBoBiayaOpsRoutesClosure1x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailPbDariCall(call)
            if (email.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoBiayaOpsInitResponse(success = false, message = "email wajib diisi"))
                return
            }
            // A missing or blank terminalId falls back to "K1", so "  " becomes "K1".
            val terminalId = call.request.queryParameters["terminalId"]?.trim()?.ifBlank { "K1" } ?: "K1"
            val db = tenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoBiayaOpsInitResponse(success = false, message = "Database toko tidak ditemukan"))
                return
            }
            val akunRows = db.akunDao().selectAllList().map { BoBiayaOpsAkunRow(it.kodeAkun, it.nama, it.headerId) }
            // A null cost name is sent as an empty string.
            val biayaRows = db.biayaDao().selectAllList().map { BoBiayaOpsBiayaRow(it.id, it.kode, it.nama ?: "") }
            // Each next number is derived by buatNoTrx from the highest existing number with its
            // prefix.
            val maxKm = db.kasMasukDao().getMaxNoTrxWithPrefix("KM")
            val km = buatNoTrx("KM", maxKm)
            val maxKk = db.kasKeluarDao().getMaxNoTrxWithPrefix("KK")
            val kk = buatNoTrx("KK", maxKk)
            // Unlike the cash numbers, the cost number also depends on the terminal id.
            val nextBiaya = nomorBiayaBerikutnya(BoBiayaOpsRoutesInstallBoBiayaOpsRoutesClosure1x1x1(db), terminalId)
            call.respond(
                BoBiayaOpsInitResponse(
                    success = true,
                    akun = akunRows,
                    biaya = biayaRows,
                    nextNo = BoBiayaOpsNextNo(masuk = km, keluar = kk, biaya = nextBiaya)
                )
            )
        }
    }
}
