/*
 * Corrects customer or supplier balances against invoices for one tenant's store. The request must
 * carry the confirmation word. Its party and direction are then parsed, and the store database is
 * found by email. Current mismatch rows are read, filtered by the requested codes, and corrected.
 * The reply sums up applied, skipped and rejected counts with the balance totals before and after.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.ArahKoreksiSaldo
import snr.keikopos.db.maintenance.PihakSaldoNota
import snr.keikopos.db.maintenance.PilihanKoreksiSaldoNota
import snr.keikopos.db.maintenance.cekSaldoVsNota
import snr.keikopos.db.maintenance.terapkanKoreksiSaldoNota
import snr.keikopos.server.RegistryService

/** Applies the confirmed balance-vs-invoice correction for the selected rows of a tenant's store. */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x25(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) = with(routingContext) {
        val req = call.receive<BoSaldoNotaKoreksiRequest>()
        // Case and surrounding spaces are ignored, so " koreksi " passes, and any other text stops
        // the request before the database is touched.
        val konfirmasi = req.konfirmasi.trim().uppercase()
        if (konfirmasi != "KOREKSI") {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(BoAksiResponse(false, "Ketik KOREKSI untuk konfirmasi"))
            return
        }
        // Any value other than SUPPLIER, including an empty or misspelled one, falls back to
        // CUSTOMER.
        val pihak = if (req.pihak.trim().uppercase() == "SUPPLIER") {
            PihakSaldoNota.SUPPLIER
        } else {
            PihakSaldoNota.CUSTOMER
        }
        // Likewise anything but IKUTI_SALDO, such as an empty string, selects IKUTI_NOTA.
        val arah = if (req.arah.trim().uppercase() == "IKUTI_SALDO") {
            ArahKoreksiSaldo.IKUTI_SALDO
        } else {
            ArahKoreksiSaldo.IKUTI_NOTA
        }
        val email = req.email.trim()
        val db = installBoToolsRoutesTenant(registryService, email)
        if (db == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }

        // Rows are re-read from the store at request time, not taken from the client, so the
        // request only chooses among current mismatches by code.
        val hasil0 = cekSaldoVsNota(db, pihak, 500)
        // An empty code list becomes null and selects every row, while codes that match no current
        // row are simply ignored.
        val pilihKode = req.kode.takeIf { it.isNotEmpty() }?.toSet()
        val pilihan = hasil0.baris
            .filter { pilihKode == null || it.kode in pilihKode }
            .map { PilihanKoreksiSaldoNota(it, arah) }

        // A 409 here means none of the requested codes is still a mismatch.
        if (pilihan.isEmpty()) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(BoAksiResponse(false, "Tidak ada baris yang bisa dikoreksi"))
            return
        }

        val h = terapkanKoreksiSaldoNota(db, pilihan)
        // The detail lines come from the rows as read before applying, so they show the old
        // balance, and the reply keeps only the first 50.
        val rincian = pilihan.map {
            "${it.baris.kode} (${it.baris.nama}): " +
                "saldo Rp ${"%.2f".format(it.baris.saldo)} → " +
                "Rp ${"%.2f".format(it.baris.targetNota)} " +
                "· nota hidup ${it.baris.jumlahNotaHidup}"
        }
        // The success flag is true only if at least one row was applied, while the HTTP status
        // stays the default 200.
        call.respond(
            BoPemeliharaanResponse(
                h.diterapkan > 0,
                buildString {
                    val label = if (arah == ArahKoreksiSaldo.IKUTI_NOTA) {
                        "Ikuti Nota"
                    } else {
                        "Ikuti Saldo"
                    }
                    append("Koreksi $label: ${h.diterapkan} diterapkan dari ${h.diminta} baris, ${h.dilewati} dilewati")
                    // Rejection and invoice-change counts are appended only when they are nonzero.
                    if (h.tidakBisaSaldoNegatif > 0) {
                        append(", ${h.tidakBisaSaldoNegatif} ditolak (saldo negatif)")
                    }
                    if (h.tidakBisaTanpaNota > 0) {
                        append(", ${h.tidakBisaTanpaNota} ditolak (tanpa nota)")
                    }
                    if (h.notaDiubah > 0) {
                        append(", ${h.notaDiubah} baris nota diubah")
                    }
                    append(
                        " · total saldo " +
                            "Rp ${"%.2f".format(h.totalSebelum)} → " +
                            "Rp ${"%.2f".format(h.totalSesudah)}",
                    )
                },
                rincian.take(50),
            ),
        )
    }
}
