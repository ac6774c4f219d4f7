/*
 * Builds a tenant's dashboard by reading the tenant email from the path and an optional period
 * from the query, then answering 404 when no tenant database is found. Otherwise it sums stock
 * value, customer and supplier balances, sales aggregates and cost of goods sold, and responds
 * with one DashboardModel.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.AgregatJualRow
import snr.keikopos.models.DashboardModel

/**
 * Dashboard summary for a tenant: stock value, receivables, payables and sales totals,
 * optionally limited to the "Dari".."Sampai" period.
 */
internal class RoutesInstallRoutesClosure8x3x95(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            // A missing Dari or Sampai becomes empty, and the flag below then treats a half-given
            // period as no period at all.
            val dari = call.request.queryParameters["Dari"] ?: ""
            val sampai = call.request.queryParameters["Sampai"] ?: ""
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val nilaiStok = db.barangDao().sumNilaiStok()
            val nilaiStokPoi = nilaiStok.toDouble()

            val customers = db.customerDao().selectAllList()
            // A null saldo counts as zero, and an empty customer list sums to 0.0.
            val totalPiutang = customers.sumOf { it.saldo ?: 0.0 }

            val suppliers = db.supplierDao().selectAllList()
            val totalHutang = suppliers.sumOf { it.saldo ?: 0.0 }

            // 1 = no period given, aggregate over all sales
            val allFlag = if (dari.isNotEmpty() && sampai.isNotEmpty()) 0 else 1
            // Any exception from the aggregate query yields an all-zero row, so the dashboard
            // still responds, with salesCount 0.0.
            val agregat = try {
                db.jualDao().agregatJual(allFlag, dari, sampai)
            } catch (_: Exception) {
                AgregatJualRow(0.0, 0L, 0.0, 0.0, 0.0, 0.0, 0.0)
            }
            val totalSales = agregat.totalSales
            val salesCount = agregat.countSales.toDouble()
            val totalDiscount = agregat.diskon
            val surcharge = agregat.charge
            val subTotal = agregat.subTotal
            val totalCardSales = agregat.nonTunai
            val totalSalesDebet = agregat.sisa

            // If this query fails, HPP is 0.0 and gross profit equals total sales; otherwise, for
            // example, 500000 sales minus 320000 HPP gives 180000.
            val totalHpp = try {
                db.jualDao().sumHppJual(allFlag, dari, sampai).toDouble()
            } catch (_: Exception) {
                0.0
            }
            val labaKotor = totalSales - totalHpp
            // Net profit is set to gross profit, with nothing further subtracted.
            val labaBersih = labaKotor

            // Arguments are positional, so their order must match DashboardModel's constructor,
            // and the null slots are left unset.
            call.respond(DashboardModel(
                totalSales, totalDiscount, null,
                subTotal, totalHpp, null,
                labaKotor, null, null,
                labaBersih, null,
                surcharge, totalCardSales,
                totalSalesDebet, null,
                null, salesCount, null,
                nilaiStokPoi, null,
                totalPiutang,  null,
                totalHutang, null, null
            ))
        }
    }
}
