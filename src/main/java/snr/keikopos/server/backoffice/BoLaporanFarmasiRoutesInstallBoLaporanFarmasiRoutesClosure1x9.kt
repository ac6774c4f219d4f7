/*
 * Serves a SIPNAP narcotics and psychotropic recap report for one tenant: it checks the query
 * parameters, opens that tenant's database, loads the sales records in the period, groups them
 * into one row per drug with totals, and responds with the table and a grand-total footer.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesClosure1x9(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext): Unit = with(context) {
        val email = call.request.queryParameters["email"]?.trim() ?: ""
        val dari = call.request.queryParameters["dari"]?.trim() ?: ""
        val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
        val barang = call.request.queryParameters["barang"]?.trim() ?: ""
        // The early returns stop any database access once an error status is sent.
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) { call.response.status(HttpStatusCode.BadRequest); call.respond(gagal("email, dari, dan sampai wajib diisi")); return }
        val db = registryService.getTenantDb(email) ?: run { call.response.status(HttpStatusCode.NotFound); call.respond(gagal("Database toko tidak ditemukan")); return }
        // Padding the dates with times covers whole days, so dari equal to sampai spans that
        // entire day; barang narrows the result to an exact kodeBarang match.
        val rec = db.sipnapDao().selectByPeriod("$dari 00:00:00", "$sampai 23:59:59")
            .let { l -> if (barang.isNotBlank()) l.filter { it.kodeBarang == barang } else l }
        // Null qty or subTotal counts as zero, so records with qty 2 and null give Total Qty 2 and
        // Frek 2; Kategori comes from the group's first record.
        val data = rec.groupBy { it.namaBarang ?: it.kodeBarang ?: "-" }.map { (nm, list) ->
            listOf(nm, list.firstOrNull()?.kategoriObat ?: "-", list.sumOf { it.qty ?: 0.0 }.fmtRep(), list.size.toString(), list.sumOf { it.subTotal ?: 0.0 }.fmtRep())
        }.sortedWith(BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesInvokeSuspendInlinedSortedByDescendingClosure1x9x1())
        // These totals cover every filtered record, so they match the sums of the rows.
        val tq = rec.sumOf { it.qty ?: 0.0 }; val tv = rec.sumOf { it.subTotal ?: 0.0 }
        call.respond(BoRepData(true, "", "REKAP NARKOTIKA / PSIKOTROPIKA (SIPNAP)", "Periode: $dari s/d $sampai",
            listOf("Obat","Kategori","Total Qty","Frek","Total Nilai"), rows = data, footers = listOf("TOTAL","",tq.fmtRep(),"",tv.fmtRep())))
    }
}
