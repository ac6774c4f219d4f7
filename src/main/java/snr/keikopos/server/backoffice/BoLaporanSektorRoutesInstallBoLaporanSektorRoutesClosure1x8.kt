/*
 * Serves a back-office technician productivity report for one tenant. The handler checks the
 * email, dari and sampai query parameters, opens that tenant's database by email, and keeps
 * service tickets with status SELESAI or DIAMBIL that fall inside the period. It then groups the
 * tickets by technician name and responds with a BoRepData table sorted by ticket count.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.server.RegistryService

/**
 * Laporan produktivitas teknisi: tiket servis berstatus SELESAI/DIAMBIL
 * pada periode dari–sampai, dikelompokkan per teknisi beserta jumlah tiket
 * dan total biaya. Payload berupa BoRepData.
 */
internal class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x8(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing parameter becomes an empty string, so the single blank check below rejects
            // both absent and whitespace-only values.
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val dari = call.request.queryParameters["dari"]?.trim() ?: ""
            val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email, dari, dan sampai wajib diisi"))
                return
            }

            // A null tenant database ends the request with 404 before any ticket query runs.
            val db = registryService.getTenantDb(email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagal("Database toko tidak ditemukan"))
                return
            }

            // Maps mechanic id to name. When grouping, a mekanikId missing from this map falls
            // back to the free-text teknisi, and mechanics who share a name merge into one row.
            val mekanikById = db.mekanikDao().selectAll().associate { it.id to it.nama }
            val list = db.serviceTicketDao().selectAll()
                .filter { it.status == "SELESAI" || it.status == "DIAMBIL" }
                .filter { dalamPeriodeServis(it.tglMasuk, dari, sampai) }

            // Nama mekanik terdaftar didahulukan, lalu nama teknisi bebas, lalu "-"
            val rows = list.groupBy { t ->
                t.mekanikId?.let { mekanikById[it] }
                    ?: t.teknisi?.takeIf { it.isNotBlank() } ?: "-"
            }.map { (nama, grup) ->
                listOf(nama, grup.size.toString(), fmtRep(grup.sumOf { it.totalBiaya }))
            }.sortedByDescending { it[1].toInt() }

            // Rows are sorted by parsing their count column back to an integer, and ties keep the
            // order in which groups were first seen. The footer sums every filtered ticket, so
            // rows with counts 3 and 2 give a footer of 5.
            val body = BoRepData(
                true,
                "",
                "LAPORAN PRODUKTIVITAS TEKNISI",
                "Periode: $dari s/d $sampai",
                listOf("Teknisi", "Tiket Selesai", "Total Biaya"),
                rows = rows,
                footers = listOf("TOTAL", list.size.toString(), fmtRep(list.sumOf { it.totalBiaya }))
            )
            call.respond(body)
        }
    }
}
