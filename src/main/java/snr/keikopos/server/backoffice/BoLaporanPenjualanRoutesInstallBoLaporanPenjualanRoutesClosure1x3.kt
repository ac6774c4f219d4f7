/*
 * Builds a back-office report of sales receipts that were partly paid with points, within a date
 * range and optionally for one customer. The handler checks the query parameters, finds the
 * store's database by email, loads receipt heads for the period, then filters and sorts them in
 * memory. It returns one table group whose subtotal row and grand-total footer share the same
 * sums.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.penjualan.NotaPembayaranShared

internal class BoLaporanPenjualanRoutesInstallBoLaporanPenjualanRoutesClosure1x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val params = call.request.queryParameters
            val email = params["email"]?.trim().orEmpty()
            val dari = params["dari"]?.trim().orEmpty()
            val sampai = params["sampai"]?.trim().orEmpty()
            val customer = params["customer"]?.trim().orEmpty()

            // Only customer is optional, and blank means no customer filter. A missing required
            // field gets a 400 response before any database lookup, and an unknown email gets a
            // 404.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagalData("email, dari, dan sampai wajib diisi"))
                return
            }
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagalData("Database toko tidak ditemukan"))
                return
            }
            val dao = db.jualDao()
            val dariWaktu = dari
            // Only the upper bound goes through akhirHari. The lower bound is passed to the query
            // unchanged.
            val sampaiWaktu = akhirHari(sampai)
            // The query returns every head in the period, so the next steps drop deleted receipts,
            // receipts whose pointPay is null or zero, and, when customer is given, receipts whose
            // customer field differs. Sorting is by tanggal and then noTrx, and a null tanggal
            // counts as an empty string, so it sorts first.
            val semua = dao.selectHeadsByPeriod(dariWaktu, sampaiWaktu)

            // Hanya nota yang benar-benar ada transaksi tukar point.
            val filtered = semua
                .asSequence()
                .filter { it.isDeleted == 0 }
                .filter { (it.pointPay ?: 0.0) > 0.0 }
                .filter { customer.isBlank() || (it.customer ?: "") == customer }
                .sortedWith(compareBy({ it.tanggal ?: "" }, { it.noTrx }))
                .toList()

            // The eight headers line up with the eight cells in each row, the eight column widths,
            // and the eight subtotal and footer cells. Changing one means changing all of them.
            val headers = listOf("No. Nota", "Tanggal", "Customer", "Total", "Tunai", "Non Tunai", "Point", "Sisa")
            // The date is cut to its first ten characters, and a missing customer name shows as
            // UMUM.
            val rows = filtered.map { h ->
                listOf(
                    h.noTrx,
                    (h.tanggal ?: "").take(10),
                    h.namaCustomer ?: "UMUM",
                    fmtRep(h.total),
                    fmtRep(NotaPembayaranShared.tunaiMasukLaci(h.bayar, h.nonTunai, h.pointPay, h.change)),
                    fmtRep(nRep(h.nonTunai)),
                    fmtRep(nRep(h.pointPay)),
                    fmtRep(nRep(h.sisa)),
                )
            }
            // Each total uses the same expression as its row cell, so a sum matches the rows
            // shown. For example, receipts with pointPay 5000 and 3000 give gPoint 8000.
            val gTotal = filtered.sumOf { it.total }
            val gTunai = filtered.sumOf { NotaPembayaranShared.tunaiMasukLaci(it.bayar, it.nonTunai, it.pointPay, it.change) }
            val gNonTunai = filtered.sumOf { nRep(it.nonTunai) }
            val gPoint = filtered.sumOf { nRep(it.pointPay) }
            val gSisa = filtered.sumOf { nRep(it.sisa) }

            // The group summary shows the receipt count and gTotal, and the footer repeats the
            // subtotal values.
            call.respond(
                BoRepData(
                    true,
                    "",
                    "LAPORAN TRANSAKSI TUKAR POINT",
                    "Periode: $dari s/d $sampai — Tunai = uang yang benar-benar diterima " +
                        "(bayar − non tunai − point).",
                    groups = listOf(
                        BoRepGroup(
                            listOf("Laporan Transaksi Tukar Point", "Jumlah Nota", "Total"),
                            listOf("Transaksi Tukar Point", "${filtered.size} nota", fmtRep(gTotal)),
                            headers,
                            rows,
                            listOf("12%", "10%", "18%", "12%", "12%", "12%", "12%", "12%"),
                            listOf(
                                "",
                                "",
                                "SUBTOTAL ${filtered.size} nota",
                                fmtRep(gTotal),
                                fmtRep(gTunai),
                                fmtRep(gNonTunai),
                                fmtRep(gPoint),
                                fmtRep(gSisa),
                            ),
                        ),
                    ),
                    footers = listOf(
                        "",
                        "",
                        "GRAND TOTAL",
                        fmtRep(gTotal),
                        fmtRep(gTunai),
                        fmtRep(gNonTunai),
                        fmtRep(gPoint),
                        fmtRep(gSisa),
                    ),
                ),
            )
        }
    }
}
