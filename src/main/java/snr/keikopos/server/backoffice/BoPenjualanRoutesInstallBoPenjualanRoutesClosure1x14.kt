/*
 * Lists the sales-order heads of the tenant found from the caller's email, adding to each head its
 * detail line count and summed item weight. The email check and the tenant lookup must both pass
 * before any query runs.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel
import snr.keikopos.server.RegistryService

// Lists sales orders of the tenant, each with its detail count and total weight.
internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x14(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(p1: RoutingContext) {
        with(p1) {
            val email = emailDariCall(this)
            if (email.isBlank()) {
                respondGagal("email wajib diisi")
                return
            }
            // A null tenant database means no store matches this email, so the reply is 404 with a
            // failed action body.
            val db = installBoPenjualanRoutesTenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoPenjualanAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            // Missing dates become empty strings and are passed unchanged to selectFiltered.
            val dari = call.request.queryParameters["dari"] ?: ""
            val sampai = call.request.queryParameters["sampai"] ?: ""
            val status = call.request.queryParameters["status"] ?: "SEMUA"
            val onlyOpen = (call.request.queryParameters["onlyOpen"] ?: "false") == "true"
            val qtext = call.request.queryParameters["q"]?.trim().orEmpty()
            // onlyOpen takes precedence over status: it forces "OPEN" and passes flag 1. The
            // default "SEMUA" means no status filter and is passed as null.
            val statusEfektif = if (onlyOpen) "OPEN" else if (status == "SEMUA") null else status
            // Each head triggers one detail query, and each detail line triggers one item lookup.
            val rows = db.jualOrderHeadDao().selectFiltered(qtext, dari, sampai, statusEfektif, if (onlyOpen) 1 else 0)
                .map { h ->
                    val det = db.jualOrderDetailDao().selectByOrder(h.noOrder)
                    // Each line adds unit weight times nBo(qty). A null kodeBarang or an unknown
                    // item counts as 0.0. For example, a unit weight of 1.5 with qty resolving to
                    // 4 adds 6.0.
                    val totalBerat = det.sumOf { d ->
                        val berat = d.kodeBarang?.let { db.barangDao().selectByKode(it)?.beratSatuan } ?: 0.0
                        berat * nBo(d.qty)
                    }
                    // sisaPiutangEstimasi takes the same value as totalOrder.
                    BoPenjualanSoRow(
                        head = h.toModel(),
                        noOrder = h.noOrder,
                        tanggal = h.tanggal,
                        tglKirim = h.tglKirim,
                        customer = h.customer,
                        namaCustomer = h.namaCustomer,
                        salesman = h.salesman,
                        status = h.status,
                        noTrx = h.noTrx,
                        totalOrder = nBo(h.total),
                        sisaPiutangEstimasi = nBo(h.total),
                        jumlahItemDetail = det.size,
                        totalBerat = boRound2(totalBerat)
                    )
                }
            call.respond(BoPenjualanSoListResponse(items = rows))
        }
    }
}
