/*
 * Serves a paged history of purchase notes for the back office. It finds the store database from
 * the caller's email, then reads the date range, search text, void flag and paging from the query
 * string. The same filters drive a page query and a count query. Each row comes back with the
 * note's own fields plus totals from a shared summary helper.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.penjualan.ringkasanNotaBeliEntityShared

/** Riwayat nota pembelian per halaman untuk back office. */
internal class BoPembelianRoutesInstallBoPembelianRoutesClosure1x6(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    /**
     * The class itself is the route handler, and it runs handle with the context as receiver so
     * that call resolves against it.
     */
    override suspend fun invoke(routingContext: RoutingContext) = routingContext.handle()

    private suspend fun RoutingContext.handle() {
        val email = emailPbDariCall(call)
        // A blank email stops the request before any database lookup.
        if (email.isBlank()) { gagalPb(this, "email wajib diisi"); return }
        val database = tenant(registryService, email)
        // An unknown store ends the request with 404 and a failed BoAksiResponse.
        if (database == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }

        val dari = call.request.queryParameters["dari"]?.takeIf { it.isNotBlank() }
        val sampai = call.request.queryParameters["sampai"]?.takeIf { it.isNotBlank() }
        val q = call.request.queryParameters["q"]?.trim().orEmpty()
        // Only the exact text "true" includes voided notes; any other value, or none, leaves them
        // out.
        val includeVoid = (call.request.queryParameters["includeVoid"] ?: "false") == "true"
        val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 0
        // Missing or non-numeric paging values fall back to page 0 and 50 rows.
        val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50

        // Tanggal "yyyy-MM-dd" tanpa jam diperluas agar rentang inklusif seharian.
        val dariBatas = dari?.let { if (it.length <= 10) "$it 00:00:00" else it }
        // A bare 10-character date gets an end-of-day time, while a value that already has a time
        // is used unchanged.
        val sampaiBatas = sampai?.let { if (it.length <= 10) "$it 23:59:59" else it }

        val h = database.beliDao()
        // The offset skips whole pages, so page 2 with pageSize 50 starts at row 100.
        val rows = h.selectRiwayatHeadsHalaman(
            includeVoid = includeVoid,
            dariBatas = dariBatas,
            sampaiBatas = sampaiBatas,
            q = q.takeIf { it.isNotBlank() },
            limit = pageSize,
            offset = page * pageSize,
        )
        // The count uses the same filters but no limit or offset, so total covers every matching
        // note for the client's page count.
        val total = database.beliDao().countRiwayatHeads(
            includeVoid = includeVoid,
            dariBatas = dariBatas,
            sampaiBatas = sampaiBatas,
            q = q.takeIf { it.isNotBlank() },
        )

        // Null text fields become empty strings, and lunas is true only when the stored value is
        // 1, with null read as 0.
        val items = rows.map { beli ->
            val ringkasan = ringkasanNotaBeliEntityShared(beli)
            BoPembelianRiwayatRow(
                noTrx = beli.noTrx,
                tanggal = beli.tanggal ?: "",
                noDo = beli.noDo,
                kodeSupplier = beli.supplier ?: "",
                namaSupplier = beli.namaSupplier ?: "",
                total = beli.total.nPb(),
                discount = beli.discount.nPb(),
                discAkhir = beli.discAkhir.nPb(),
                tunai = beli.tunai.nPb(),
                nonTunai = beli.nonTunai.nPb(),
                sisa = beli.sisa.nPb(),
                lunas = (beli.lunas ?: 0) == 1,
                metodeBayar = beli.metodeBayar,
                noBG = beli.noBG,
                biayaPerolehan = beli.biayaPerolehan.nPb(),
                tipePpn = beli.tipePpn,
                totalBayar = beli.totalBayar.nPb(),
                userId = beli.userId ?: "",
                isDeleted = beli.isDeleted,
                labelMetodeBayar = labelMetodeBayarBeliPb(beli.metodeBayar).orEmpty(),
                totalBruto = ringkasan.totalBruto,
                potonganItem = ringkasan.potonganItem,
                potonganAkhir = ringkasan.potonganAkhir,
                totalNetto = ringkasan.totalNetto,
            )
        }
        call.respond(BoPembelianRiwayatResponse(total = total, page = page, pageSize = pageSize, items = items))
    }

}
