/*
 * Serves the nota balance audit. It looks up the store database for the email query parameter and
 * answers 404 with a failure message when none is found. Otherwise it gathers selisihInvarianSaldo
 * rows for customers and suppliers and returns them sorted by absolute difference.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.PihakSaldoNota
import snr.keikopos.db.maintenance.selisihInvarianSaldo
import snr.keikopos.server.RegistryService

// Audit selisih saldo nota customer dan supplier untuk toko milik email yang diminta
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x34(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routing: RoutingContext) {
        val call = routing.call
        // A missing email parameter becomes an empty string after trimming.
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val database = installBoToolsRoutesTenant(registryService, email) ?: run {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        // Customer rows are added before supplier rows, and the stable sort keeps that order for
        // equal differences; a selisih of -7 ranks above 5.
        val semua = buildList {
            listOf(
                PihakSaldoNota.CUSTOMER,
                PihakSaldoNota.SUPPLIER,
            ).forEach { pihak ->
                selisihInvarianSaldo(database, pihak, null, 500)
                    .forEach { r -> add(BoSelisihSaldo(r.labelPihak, r.kode, r.nama, r.saldo, r.sisaFaktur, r.selisih)) }
            }
        }
        // selisih terbesar di atas
        val urut = semua.sortedByDescending { kotlin.math.abs(it.selisih) }
        call.respond(BoAuditSaldoResponse(jumlahDiperiksa = urut.size, baris = urut))
    }
}
