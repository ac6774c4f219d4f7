/*
 * Builds a year-long profit and loss table for one store's accounts and sends it as the response.
 * It reads the email and year from the query string and resolves the account repository through
 * the registry service. It then fetches per-month figures and flattens them into string rows: a
 * revenue section, an expense section, then net profit. For years before the current one, all
 * twelve months are shown and every total is recomputed from the monthly values. Otherwise the
 * repository's active months and precomputed totals are used.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import snr.keikopos.server.RegistryService

internal class BoLaporanAkuntansiRoutesInstallBoLaporanAkuntansiRoutesClosure1x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            // Normalisasi ke 4 digit tahun
            val tahunParam = call.request.queryParameters["tahun"]?.take(4) ?: ""
            // If tahun is absent or does not parse as an integer, the year comes from the first
            // four characters of sampai, then of dari, and finally the current year.
            val tahunFallback = (call.request.queryParameters["sampai"] ?: call.request.queryParameters["dari"])?.take(4)
            val currentYear = LocalDate.now().year
            val tahunInt = tahunParam.toIntOrNull() ?: tahunFallback?.toIntOrNull() ?: currentYear

            // The email check runs only after the year is resolved, and a blank email stops the
            // request before any repository lookup.
            if (email.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email wajib diisi")); return
            }

            // A null repository for this email ends the request with 404 and an error body.
            val repo = akunRepo(registryService, email)
                ?: run {
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond(gagal("Database toko tidak ditemukan")); return
                }

            val data = repo.getLabaRugiMultiBulan(tahunInt)

            val namaBulan = listOf("Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")

            // Bulan aktif: untuk tahun lalu tampilkan Jan–Des penuh
            val bulanAktif = if (tahunInt < currentYear) {
                (1..12).toList()
            } else {
                // An empty activeMonths list falls back to all twelve months, so the table always
                // has at least one month column.
                data.activeMonths.ifEmpty { (1..12).toList() }
            }

            // Headers
            val months = bulanAktif.map { bln -> namaBulan.getOrElse(bln - 1) { "Bln$bln" } }
            // Column count is the number of months plus two; for example, three active months give
            // five columns.
            val headers = listOf("Akun") + months + listOf("YTD")

            val rows = mutableListOf<List<String>>()

            // Pads a section label with blanks to the header width so every row has the same
            // number of cells.
            fun sectionRow(label: String) =
                listOf(label) + List(headers.size - 1) { "" }

            // --- PENDAPATAN ---
            rows.add(sectionRow("PENDAPATAN"))
            for (item in data.pendapatanItems) {
                val perBulanCells = bulanAktif.map { bln ->
                    val v = item.perBulan[bln] ?: 0.0
                    // Months missing from perBulan count as zero, and zero amounts render as empty
                    // cells rather than a formatted zero.
                    if (v != 0.0) fmtRep(v) else ""
                }
                // YTD: untuk tahun lalu, hitung ulang dari bulan aktif
                val ytdVal = if (tahunInt < currentYear)
                    // For past years, YTD is re-summed over all twelve months instead of trusting
                    // totalYtd.
                    bulanAktif.sumOf { bln -> item.perBulan[bln] ?: 0.0 }
                else
                    item.totalYtd
                rows.add(listOf(item.namaAkun) + perBulanCells + listOf(if (ytdVal != 0.0) fmtRep(ytdVal) else ""))
            }

            // --- BIAYA ---
            rows.add(sectionRow("BIAYA"))
            for (item in data.biayaItems) {
                val perBulanCells = bulanAktif.map { bln ->
                    val v = item.perBulan[bln] ?: 0.0
                    if (v != 0.0) fmtRep(v) else ""
                }
                // Expense rows follow the same past-year YTD rule as revenue rows.
                val ytdVal = if (tahunInt < currentYear)
                    bulanAktif.sumOf { bln -> item.perBulan[bln] ?: 0.0 }
                else
                    item.totalYtd
                rows.add(listOf(item.namaAkun) + perBulanCells + listOf(if (ytdVal != 0.0) fmtRep(ytdVal) else ""))
            }

            // --- LABA BERSIH ---
            // Untuk tahun lalu: hitung ulang dari pendapatan - biaya per bulan
            val labaPerBulan = if (tahunInt < currentYear) {
                // Monthly net profit is total revenue minus total expenses for that month; revenue
                // of 500 and expenses of 200 give 300.
                bulanAktif.associate { bln ->
                    val pend = data.pendapatanItems.sumOf { it.perBulan[bln] ?: 0.0 }
                    val biay = data.biayaItems.sumOf { it.perBulan[bln] ?: 0.0 }
                    bln to (pend - biay)
                }
            } else {
                data.labaBersihPerBulan
            }
            val labaYtd = if (tahunInt < currentYear) {
                labaPerBulan.values.sum()
            } else {
                data.labaBersihYtd
            }
            // Unlike account rows, net profit cells are always formatted, so a zero month still
            // shows a value.
            val labaCells = bulanAktif.map { bln -> fmtRep(labaPerBulan[bln] ?: 0.0) }
            rows.add(listOf("LABA BERSIH") + labaCells + listOf(fmtRep(labaYtd)))

            // The success response always carries an empty message and a subtitle holding the
            // resolved year.
            call.respond(BoRepData(
                success      = true,
                message       = "",
                title       = "LABA RUGI MULTI-BULAN",
                subtitle    = "Tahun: $tahunInt",
                headers     = headers,
                rows        = rows
            ))
        }
    }
}
