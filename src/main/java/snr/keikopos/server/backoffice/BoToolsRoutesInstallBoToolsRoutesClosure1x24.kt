/*
 * Handles a back-office request that checks stored trade balances of customers or suppliers in one
 * tenant database against their invoices. Query parameters are read first, then the tenant
 * database is looked up through the registry service, and only when it is found does
 * cekSaldoVsNota run and its result get mapped into BoSaldoNotaResponse.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.PihakSaldoNota
import snr.keikopos.db.maintenance.cekSaldoVsNota
import snr.keikopos.server.RegistryService

/**
 * Back Office: cek saldo dagang di database toko milik `email` terhadap nota-notanya.
 *
 * Query `pihak` — `CUSTOMER` (default) atau `SUPPLIER`. `batas` (default 200, dijepit ke 1..500)
 * diteruskan ke [cekSaldoVsNota]. Bila database toko tidak ditemukan, respons 404.
 */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x24(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            // Any value other than SUPPLIER, including a misspelled one, checks customers, but
            // pihakNama is echoed uppercased as given; pihak=foo checks customers and returns
            // pihak "FOO".
            val pihakNama = call.request.queryParameters["pihak"]?.trim()?.uppercase() ?: "CUSTOMER"
            val pihak = if (pihakNama == "SUPPLIER") PihakSaldoNota.SUPPLIER else PihakSaldoNota.CUSTOMER
            // A missing or non-numeric batas becomes 200 before clamping, so batas=abc gives 200,
            // batas=0 gives 1 and batas=9999 gives 500.
            val batas = (call.request.queryParameters["batas"]?.toIntOrNull() ?: 200).coerceIn(1, 500)

            // An empty email is still passed to tenant; the return after the 404 ends the handler
            // so no check runs without a database.
            val db = tenant(registryService, email) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val h = cekSaldoVsNota(db, pihak, batas)
            val label = if (pihakNama == "SUPPLIER") "supplier" else "pelanggan"
            // The message reports all rows matching only when no row differs.
            val noteHasil = if (h.berbeda == 0) {
                "Saldo semua $label cocok dengan nota"
            } else {
                "${h.berbeda} dari ${h.diperiksa} $label selisih dengan nota"
            }
            call.respond(
                BoSaldoNotaResponse(
                    pihak = pihakNama,
                    pesan = noteHasil,
                    diperiksa = h.diperiksa,
                    berbeda = h.berbeda,
                    totalSaldo = h.totalSaldo,
                    totalTargetNota = h.totalTargetNota,
                    baris = h.baris.map {
                        // bisaIkutiSaldo is true exactly when the row has no rejection case, so it
                        // and sebabTolak are never both set.
                        BoSaldoNotaBaris(
                            kode = it.kode,
                            nama = it.nama,
                            saldo = it.saldo,
                            targetNota = it.targetNota,
                            selisih = it.selisih,
                            jumlahNotaHidup = it.jumlahNotaHidup,
                            bisaIkutiSaldo = it.kasusDitolak == null,
                            // Nama kasus penolakan bila baris tidak bisa diperbaiki.
                            sebabTolak = it.kasusDitolak?.name,
                        )
                    },
                    terpotong = h.terpotong,
                ),
            )
        }
    }
}
