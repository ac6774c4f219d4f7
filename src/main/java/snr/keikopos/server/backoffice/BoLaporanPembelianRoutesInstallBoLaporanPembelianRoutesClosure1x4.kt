/*
 * Builds a per-receipt report of purchase acquisition costs for one tenant over a date range, as a
 * routing handler object. Purchase heads for the period are kept when not deleted and cost exceeds
 * 0.001. Each is joined to an expedition record by id and to PPh 23 summed per transaction number
 * from expedition payables. The rows, headers and a totals row come back in one BoRepData.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.expedisi.labelTipeBiayaPerolehan
import snr.keikopos.shared.pajak.npwpBersih

// Biaya perolehan per nota (pembelian dimana biayaPerolehan > 0.001)
internal class BoLaporanPembelianRoutesInstallBoLaporanPembelianRoutesClosure1x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext): Unit = with(context) {
        val email = call.request.queryParameters["email"]?.trim() ?: ""
        val dari  = call.request.queryParameters["dari"]?.trim()  ?: ""
        val sampai= call.request.queryParameters["sampai"]?.trim()?: ""
        // Missing and blank parameters both end up as "", so this one check rejects either with
        // 400 before any database access.
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            call.respond(HttpStatusCode.BadRequest,
                BoRepData(success = false, message = "email, dari, dan sampai wajib diisi", title = "", subtitle = "")); return@with
        }
        val tdb = registryService.getTenantDb(email) ?: run {
            call.respond(HttpStatusCode.NotFound,
                BoRepData(success = false, message = "Database toko tidak ditemukan", title = "", subtitle = "")); return@with
        }

        // Batas atas inklusif: akhir hari dari tanggal "sampai", agar
        // transaksi beli sepanjang hari "sampai" tidak terlewat.
        val sampaiInclusive = akhirHariBeli(sampai)

        val rawBeli = tdb.beliDao().selectHeadsByPeriod(dari, sampaiInclusive)
        val head = rawBeli.filter { d ->
            d.isDeleted == 0 && (d.biayaPerolehan ?: 0.0) > 0.001
        }.sortedBy { it.tanggal }

        // Payables are loaded in full and filtered in memory, and the date test compares strings,
        // so tanggal must sort the same way as dari and sampaiInclusive.
        val headHutang = tdb.hutangExpedisiDao().selectAllList().filter { d ->
            d.isDeleted == 0 && !d.noTrx.isNullOrBlank() && d.pph23 > 0.001 &&
                d.tanggal >= dari && d.tanggal <= sampaiInclusive
        }

        // Payables sharing a noTrx add up, e.g. 1500 and 500 give 2000 for that receipt.
        val pphMap: Map<String, Double> = headHutang.groupBy { it.noTrx ?: "" }
            .mapValues { it.value.sumOf { x -> x.pph23 } }

        val listExp = tdb.expedisiDao().selectAllList()
        val mapExp = listExp.associateBy { it.id }

        val rows = head.map { d ->
            val m = mapExp[d.expedisiId]
            // If no expedition matches expedisiId, the supplier name, or "-", also fills the
            // Expedisi column.
            val namaExp = (d.namaSupplier ?: "").ifBlank { "-" }
            listOf(
                (d.tanggal ?: "").take(10), d.noTrx, namaExp, m?.nama ?: namaExp,
                npwpBersih(m?.npwp), fmtRep(d.biayaPerolehan ?: 0.0),
                labelTipeBiayaPerolehan(d.tipeBiayaPerolehan),
                pphMap[d.noTrx]?.let { fmtRep(it) } ?: "-")
        }
        val periode = "Periode: $dari s/d $sampai"
        val hdr = listOf("Tanggal","No. Nota","Supplier","Expedisi","NPWP","Ongkir","Cara Bayar","PPh 23")
        val totOngkir = head.sumOf { it.biayaPerolehan ?: 0.0 }
        // Only receipts present in head count toward this total, so it equals the sum of the PPh
        // 23 column. A null noTrx looks up "", which is never a key because blank numbers were
        // filtered out, so it adds 0.
        val totPph    = head.sumOf { pphMap[it.noTrx ?: ""] ?: 0.0 }
        val totRow    = listOf("TOTAL","","","", "", fmtRep(totOngkir), "", fmtRep(totPph))

        call.respond(BoRepData(success = true, message = "", title = "BIAYA EXPEDISI (PER NOTA)", subtitle = periode,
            headers = hdr, rows = rows, footers = totRow))
    }
}
