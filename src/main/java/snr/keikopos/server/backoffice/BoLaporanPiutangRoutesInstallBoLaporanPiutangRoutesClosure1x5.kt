/*
 * Builds a report of unpaid purchase notes for one store and a date range. It reads the query
 * parameters and finds the store's database by email. It keeps the matching note heads, loads all
 * their details in one query and sends the rows back as a `BoRepData` table.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.penjualan.ringkasanNotaBeliEntityShared

internal class BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesClosure1x5(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
        val supplier = call.request.queryParameters["supplier"]?.trim().orEmpty()
        // `supplier` is optional, and when it is blank no supplier filter is applied.
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, boGagal("email, dari, dan sampai wajib diisi"))
            return
        }
        val db = registryService.getTenantDb(email)
        if (db == null) {
            call.respond(HttpStatusCode.NotFound, boGagal("Database toko tidak ditemukan"))
            return
        }

        // Nota beli yang belum lunas pada rentang tanggal transaksi
        val toYmd = "$sampai 23:59:59"
        // `toYmd` pushes `sampai` to the end of that day, so notes from late on the last day still
        // count. Notes with a null or zero `sisa`, or with no `tanggal`, are dropped.
        val items = db.beliDao().selectHeadsByPeriod(dari, toYmd)
            .filter { it.isDeleted == 0 && (it.sisa ?: 0.0) > 0.0 && !it.tanggal.isNullOrBlank() }
            .filter { supplier.isBlank() || it.supplier == supplier }
            .sortedWith(BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesInvokeSuspendInlinedSortedByClosure1x5x1())
        // The details come from one batch query and are grouped by `noTrx`. A note with no details
        // gets an empty list.
        val detailsByNota = db.beliDao().selectDetailsByNoTrxList(items.map { it.noTrx }).groupBy { it.noTrx }
        val rows = items.map { s ->
            val details = detailsByNota[s.noTrx].orEmpty()
            val ringkasan = ringkasanNotaBeliEntityShared(s, details)
            // Each row follows the order of the header columns, and a missing `tanggal` or
            // `jTempo` is shown as an empty string.
            listOf(s.tanggal ?: "", s.noTrx, s.namaSupplier.orEmpty(), s.jTempo ?: "", fmtRep(ringkasan.totalNetto), fmtRep(s.sisa ?: 0.0))
        }

        call.respond(
            BoRepData(true, "", "HUTANG JATUH TEMPO", "Periode: $dari s/d $sampai", listOf("Tanggal", "No.Trx", "Supplier", "J.Tempo", "Total", "Sisa"), rows = rows)
        )
    }
}
