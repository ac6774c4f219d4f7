/*
 * Answers a read-only preview of the year-end closing journal. It finds the store database from
 * the email query, checks whether a journal with that year's number exists, and reports whether
 * the journal can be created, without writing anything.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import snr.keikopos.server.RegistryService

/** Preview jurnal penutup untuk tahun yang diminta — apakah sudah ada & kelayakan. */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x31(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            // A missing or non-numeric tahun falls back to the previous calendar year, so a bare
            // request previews last year's closing.
            val tahun = call.request.queryParameters["tahun"]?.toIntOrNull()
                ?: (LocalDate.now().year - 1)
            val db = installBoToolsRoutesTenant(registryService, email)
            if (db == null) { call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan")); return }
            val noJurnal = "JPN-$tahun"
            val ada = db.jurnalHeadDao().selectHeadByNoTrx(noJurnal) != null
            val tahunIni = LocalDate.now().year
            // Order matters here: an existing journal is reported first, even for the current or a
            // future year. Otherwise, a year that has not yet ended is refused.
            val pesan = when {
                ada -> "Jurnal penutup $noJurnal sudah ada."
                tahun >= tahunIni -> "Tahun $tahun belum selesai. Jurnal penutup hanya untuk tahun yang sudah lewat."
                else -> "Siap dibuat: memindahkan saldo Pendapatan & Biaya tahun $tahun ke Laba Ditahan."
            }
            call.respond(BoPenutupPreview(tahun = tahun, sudahAda = ada, noJurnal = noJurnal, pesan = pesan))
        }
    }
}
