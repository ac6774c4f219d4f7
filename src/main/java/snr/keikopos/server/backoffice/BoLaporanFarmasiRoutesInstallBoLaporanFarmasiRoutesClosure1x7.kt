/*
 * Builds a resep report for a period given by the query parameters email, dari and sampai,
 * answering 400 if any is blank and 404 if registryService finds no tenant database for the email.
 * Otherwise it loads the period's resep heads plus every detail row and returns one BoRepData
 * table row per head.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesClosure1x7(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // A missing parameter becomes "", so missing and whitespace-only values both fail the
        // check below.
        val email = call.request.queryParameters["email"]?.trim() ?: ""
        val dari = call.request.queryParameters["dari"]?.trim() ?: ""
        val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""

        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(gagal("email, dari, dan sampai wajib diisi"))
            return
        }

        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(gagal("Database toko tidak ditemukan"))
            return
        }

        val heads = tenantDb.resepHeadDao().selectByPeriode(dari, sampai)
        // All detail rows are loaded, not just those in the period; only rows whose noResep
        // matches a head are counted.
        val details = tenantDb.resepDetailDao().selectAll()
        val detailByResep = details.groupBy { it.noResep }
        // A status outside these keys is shown as its raw value.
        val statusLabel = mapOf("AKTIF" to "Aktif", "SELESAI" to "Selesai", "BATAL" to "Batal")

        val rows = heads.map { h ->
            val jmlObat = detailByResep[h.noResep]?.size ?: 0
            // The eight cells must stay in the same order as the header labels passed to
            // BoRepData.
            listOf(
                h.tglResep?.take(10) ?: "-",
                h.noResep,
                h.namaDokter ?: "-",
                h.namaPasien ?: "-",
                "${h.iter}/${h.maxIter}",
                statusLabel[h.status] ?: h.status,
                jmlObat.toString(),
                h.noTrxJual ?: "-"
            )
        }

        call.respond(
            BoRepData(
                true,
                "",
                "LAPORAN RESEP PER PERIODE",
                "Periode: $dari s/d $sampai",
                listOf("Tgl", "No Resep", "Dokter", "Pasien", "Iter", "Status", "Jml Obat", "No Jual"),
                rows = rows
            )
        )
    }
}
