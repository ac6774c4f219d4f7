/*
 * Builds a sales-per-table report for a back-office request. It checks the email, dari and sampai
 * query parameters and finds the tenant database. It then loads the transaction heads for the
 * period and groups them by the table number of the matching restaurant order. Each group becomes
 * one row of count, subtotal, tax, service and total, and a footer row applies the same sums to
 * all heads.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email  = call.request.queryParameters["email"]?.trim() ?: ""
            val dari   = call.request.queryParameters["dari"]?.trim()  ?: ""
            val sampai = call.request.queryParameters["sampai"]?.trim()?: ""

            // Missing parameters were already turned into empty strings, so this one check returns
            // 400 when any of the three is absent or blank.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                return call.respond(gagal("email, dari, dan sampai wajib diisi"))
            }
            val tenantDb = registryService.getTenantDb(email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                return call.respond(gagal("Database toko tidak ditemukan"))
            }

            val jualDao    = tenantDb.jualDao()
            // Only the end date goes through akhirHari before the query; dari is passed as given.
            val sampaiEnd  = akhirHari(sampai)
            val headList   = jualDao.selectHeadsByPeriod(dari, sampaiEnd)

            // Join order restoran untuk dapat no_meja
            val orderList  = tenantDb.orderRestoranDao().selectAll()
            // If two orders share a noTrx, associateBy keeps the last one.
            val orderMap   = orderList.associateBy { it.noTrx }

            // restoRate yields percentages, which are divided by 100 into fractions.
            val (pdPct, svcPct) = restoRate(tenantDb)
            val pd  = pdPct  / 100.0
            val svc = svcPct / 100.0

            // Kelompok per no_meja — TAKE-AWAY untuk yang tidak ada order restoran
            val groupByMeja = headList.groupBy { h ->
                orderMap[h.noTrx]?.noMeja ?: "TAKE-AWAY"
            }

            val rows = groupByMeja.map { (noMeja, list) ->
                val subtotal = list.sumOf { it.total - (it.charge ?: 0.0) }
                // The subtotal excludes each head's charge, and the amounts are cut to whole
                // numbers by toLong. For example, a subtotal of 15,555 at 10% gives 1,555.
                val ppn      = (subtotal * pd).toLong().toDouble()
                val srv      = (subtotal * svc).toLong().toDouble()
                listOf(
                    noMeja,
                    list.size.toString(),
                    subtotal.fmtRep(),
                    ppn.fmtRep(),
                    srv.fmtRep(),
                    list.sumOf { it.total }.fmtRep()
                )
            }.sortedByDescending { it[1].toIntOrNull() ?: 0 }

            // The footer recomputes tax and service from the overall subtotal, so rounding can
            // make it differ from the sum of the rows.
            val totalSub = headList.sumOf { it.total - (it.charge ?: 0.0) }
            val totalRow = listOf(
                "TOTAL",
                headList.size.toString(),
                totalSub.fmtRep(),
                (totalSub * pd).toLong().toDouble().fmtRep(),
                (totalSub * svc).toLong().toDouble().fmtRep(),
                headList.sumOf { it.total }.fmtRep()
            )

            call.respond(BoRepData(
                success   = true,
                message     = "",
                title    = "PENJUALAN PER MEJA",
                subtitle  = "Periode: $dari s/d $sampai",
                headers   = listOf("Meja", "Trx", "Subtotal", "PPN", "Service", "Total"),
                rows     = rows,
                footers = totalRow
            ))
        }
    }
}
