/*
 * Serves a profit-and-loss report as a Ktor route handler, reading the store email and an optional
 * date range from the query string. It rejects a blank email with 400 and an email with no store
 * database with 404. Otherwise it fetches the figures for the range and sends one BoRepGroup per
 * report section, in the order the sections are added.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import java.time.ZoneId
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.repository.LabaRugiItem

internal class BoLaporanAkuntansiRoutesInstallBoLaporanAkuntansiRoutesClosure1x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email    = call.request.queryParameters["email"]?.trim() ?: ""
        // take(10) keeps at most the first ten characters, the length of a yyyy-MM-dd date.
        val dariRaw  = call.request.queryParameters["dari"]?.take(10) ?: ""
        val sampaiRaw = call.request.queryParameters["sampai"]?.take(10) ?: ""
        // Dates stay strings here: a missing end date becomes today in the server's default time
        // zone.
        val sampai   = sampaiRaw.ifBlank { LocalDate.now(ZoneId.systemDefault()).toString() }
        // A missing start date becomes January 1 of the year in sampai's first four characters.
        val dari     = dariRaw.ifBlank { "${sampai.take(4)}-01-01" }

        if (email.isBlank()) { call.response.status(HttpStatusCode.BadRequest); call.respond(gagal("email wajib diisi")); return }
        val repo = akunRepo(registryService, email) ?: run {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(gagal("Database toko tidak ditemukan")); return
        }

        val data = repo.getLabaRugi(toMs(dari), endMs(sampai))

        val groups = mutableListOf<BoRepGroup>()

        // Local helper that appends to groups, putting the section title and its formatted total
        // in the head and one row per account in the details.
        fun addGroup(judul: String, items: List<LabaRugiItem>, total: Double) {
            groups.add(BoRepGroup(
                headData  = listOf(judul, fmtRep(total)),
                detailHeaders       = listOf("Kode", "Nama Akun", "Nominal"),
                detailRows          = items.map { listOf(it.kodeAkun, it.namaAkun, fmtRep(it.nominal)) }
            ))
        }

        addGroup("PENDAPATAN",       data.pendapatanItems,    data.pendapatan.current)
        addGroup("HPP",              data.hppItems,           data.hpp.current)
        // Subtotal rows have blank detail headers and no detail rows, so only the head shows.
        groups.add(BoRepGroup(headData = listOf("LABA KOTOR", fmtRep(data.labaKotor.current)), detailHeaders = listOf("","",""), detailRows = emptyList()))
        addGroup("BIAYA OPERASIONAL", data.biayaItems,         data.biayaOperasional.current)
        groups.add(BoRepGroup(headData = listOf("LABA BERSIH", fmtRep(data.labaBersih.current)), detailHeaders = listOf("","",""), detailRows = emptyList()))

        call.respond(BoRepData(success = true, message = "", title = "LABA RUGI", subtitle = "Periode: $dari s/d $sampai", groups = groups))
    }
}
