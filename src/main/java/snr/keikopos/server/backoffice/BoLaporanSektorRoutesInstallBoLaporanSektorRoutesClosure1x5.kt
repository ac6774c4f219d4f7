/*
 * Builds a stock-usage report from one tenant's sales for a date range. It checks the query
 * parameters, finds the tenant database by email, and loads the sale heads and details for the
 * period. Details are kept only when their transaction number belongs to one of those heads, and
 * only for one item code when `barang` is given. They are then summed per item code, with a
 * grand-total footer.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email  = call.request.queryParameters["email"]?.trim() ?: ""
            val dari   = call.request.queryParameters["dari"]?.trim()  ?: ""
            val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
            val barang = call.request.queryParameters["barang"]?.trim() ?: ""

            // `barang` is optional, and a blank value disables the item filter; the other three
            // are required and give 400.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email, dari, dan sampai wajib diisi"))
                return
            }

            // `return` inside `run` leaves `invoke`, so no report is built for an unknown tenant.
            val tenantDb = registryService.getTenantDb(email)
                ?: run {
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond(gagal("Database toko tidak ditemukan"))
                    return
                }

            val dao = tenantDb.jualDao()
            // Only the end of the range goes through `akhirHari`; `dari` is passed to the queries
            // as given.
            val sampaiWIB = akhirHari(sampai)
            val heads = dao.selectHeadsByPeriod(dari, sampaiWIB)
            val allDet = dao.selectDetailsByPeriod(dari, sampaiWIB)
            // The set turns the head check into a membership test, so details whose `noTrx` has no
            // head in range are dropped.
            val noTrxSet = heads.map { it.noTrx }.toSet()
            val fDet = allDet.filter { it.noTrx in noTrxSet }
                .filter { barang.isBlank() || it.kodeBarang == barang }

            // one row per item code, sorted descending
            val rows = fDet.groupBy { it.kodeBarang ?: "" }
                .map { (kode, items) ->
                    listOf(
                        items.firstOrNull()?.namaBarang ?: kode,
                        fmtRep(items.sumOf { it.qty ?: 0.0 }),
                        fmtRep(items.sumOf { it.subHpp ?: 0.0 }),
                        fmtRep(items.sumOf { it.subTotal ?: 0.0 })
                    )
                }.sortedWith(BoLaporanSektorRoutesInstallBoLaporanSektorRoutesInvokeSuspendInlinedSortedByDescendingClosure1x5x1())

            // Footers sum the same filtered details as the rows, with nulls counted as 0. For
            // example, quantities 2 and null give 2.0.
            call.respond(BoRepData(success=true,
                message="",
                title="PENGGUNAAN STOK",
                subtitle="Periode: $dari s/d $sampai",
                headers=listOf("Bahan/Menu", "Qty Terjual", "HPP", "Total Nilai"),
                rows=rows,
                footers=listOf("TOTAL",
                    fmtRep(fDet.sumOf { it.qty ?: 0.0 }),
                    fmtRep(fDet.sumOf { it.subHpp ?: 0.0 }),
                    fmtRep(fDet.sumOf { it.subTotal ?: 0.0 }))))
        }
    }
}
