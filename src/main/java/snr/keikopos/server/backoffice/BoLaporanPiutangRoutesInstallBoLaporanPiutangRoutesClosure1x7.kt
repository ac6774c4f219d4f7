/*
 * Computes the regional tax and service owed on each sales note in a period, using the tenant's
 * restaurant rates. Non-deleted heads in the range become text rows while running totals
 * accumulate. The rows are then sorted, and a TOTAL footer with the note count is added.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Hutang pajak daerah dan service resto per nota jual pada periode: dasar = total nota tanpa charge,
 * dikalikan tarif setelan `resto.*` ([restoRate]); nota terbaru lebih dulu.
 */
internal class BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesClosure1x7(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, boGagal("email, dari, dan sampai wajib diisi"))
            return
        }
        val db = registryService.getTenantDb(email)
        if (db == null) {
            call.respond(HttpStatusCode.NotFound, boGagal("Database toko tidak ditemukan"))
            return
        }
        val (pajakPersen, servicePersen) = restoRate(db)
        // Notes with isDeleted other than 0 are dropped before any amount is computed.
        val heads = db.jualDao().selectHeadsByPeriod(awalHari(dari), akhirHari(sampai)).filter { it.isDeleted == 0 }
        var totDasar = 0.0
        var totPajak = 0.0
        var totService = 0.0
        val rows = heads.map { h ->
            val dasar = h.total - (h.charge ?: 0.0)
            // toLong truncates toward zero. For example, a base of 12,345 at 2.5% gives 308.625
            // and records 308, and the totals add up these truncated amounts.
            val pajak = (dasar * pajakPersen / 100.0).toLong().toDouble()
            val service = (dasar * servicePersen / 100.0).toLong().toDouble()
            // Totals accumulate inside map, before sorting, so the footer does not depend on row
            // order.
            totDasar += dasar; totPajak += pajak; totService += service
            listOf(h.noTrx, h.tanggal, fmtRep(dasar), fmtRep(pajak), fmtRep(service), fmtRep(pajak + service))
        }.sortedWith(BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesInvokeSuspendInlinedSortedByDescendingClosure1x7x1())

        call.respond(
            BoRepData(
                true, "", "HUTANG PAJAK & SERVIS",
                "Periode: $dari s/d $sampai — pajak daerah ${fmtRep(pajakPersen)}%, service ${fmtRep(servicePersen)}%",
                listOf("No.Trx", "Tanggal", "Dasar", "Pajak Daerah", "Service", "Total Hutang"),
                rows = rows,
                footers = listOf("TOTAL", "${rows.size} nota", fmtRep(totDasar), fmtRep(totPajak), fmtRep(totService), fmtRep(totPajak + totService)),
            )
        )
    }
}
