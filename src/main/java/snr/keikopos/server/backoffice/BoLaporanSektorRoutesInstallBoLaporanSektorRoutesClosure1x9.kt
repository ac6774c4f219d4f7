/*
 * Builds a per-status service report for one store. It reads email and a date range from the query
 * string, then opens that store's database and keeps the service tickets whose entry date falls in
 * the period. The tickets are grouped by status into rows that follow a fixed order, plus a TOTAL
 * row. A failed check ends the request early with an error body.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Handler GET laporan service per status untuk satu toko dalam periode tertentu
internal class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x9(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        // A missing parameter becomes an empty string, so an absent value and a blank one are both
        // rejected by the check below.
        val email = context.call.request.queryParameters["email"]?.trim() ?: ""
        val dari = context.call.request.queryParameters["dari"]?.trim() ?: ""
        val sampai = context.call.request.queryParameters["sampai"]?.trim() ?: ""

        // Pastikan email, dari, dan sampai tidak kosong
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            // The status is set before responding, so the error body goes out with 400 rather than
            // the default.
            context.call.response.status(HttpStatusCode.BadRequest)
            context.call.respond(gagal("email, dari, dan sampai wajib diisi"))
            return
        }

        // A null lookup means the email has no store database, which is answered with 404.
        val db = registryService.getTenantDb(email)
        if (db == null) {
            context.call.response.status(HttpStatusCode.NotFound)
            context.call.respond(gagal("Database toko tidak ditemukan"))
            return
        }

        // Urutan status yang ditampilkan di laporan
        val semuaStatus = listOf("DITERIMA", "DIAGNOSA", "PERBAIKAN", "MENUNGGU_PART", "SELESAI", "TIDAK_BISA", "DIAMBIL")

        // Filter tiket servis berdasarkan periode tanggal masuk
        val tiket = db.serviceTicketDao().selectAll().filter { dalamPeriodeServis(it.tglMasuk, dari, sampai) }

        // Grup tiket berdasarkan status
        val perStatus = tiket.groupBy { it.status }

        // bareRows: baris per status yang punya tiket
        val bareRows = semuaStatus.mapNotNull { st ->
            perStatus[st]?.let { grp ->
                listOf(st, grp.size.toString(), fmtRep(grp.sumOf { it.totalBiaya }))
            }
        }

        // bareTotal: Total keseluruhan tiket dan nominalnya
        val bareTotal = listOf("TOTAL", tiket.size.toString(), fmtRep(tiket.sumOf { it.totalBiaya }))
        // A status with no tickets gets no row. A ticket whose status is outside the fixed list
        // still counts in TOTAL but has no row: two SELESAI tickets and one other give a SELESAI
        // row of 2 and a TOTAL of 3.
        context.call.respond(
            BoRepData(
                true, "", "LAPORAN SERVICE PER STATUS",
                "Periode: $dari s/d $sampai",
                listOf("Status", "Jumlah Tiket", "Total Biaya"),
                emptyList(), bareRows, bareTotal, emptyList(), false
            )
        )
    }
}
