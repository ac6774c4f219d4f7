/*
 * Serves one page of purchase notes from a tenant's store database. Query parameters are read and
 * normalized first. A blank email gets a 400 response and an unresolved tenant database gets a
 * 404; both still echo the normalized paging values. Otherwise the same search and date filters
 * drive both the paged head query and the total count. Quantities are summed only for the notes on
 * this page before each head is mapped to a row.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Handler daftar nota pembelian (`beli_head`) dari DB toko tenant, dengan parameter
 * `email`, `dari`, `sampai`, `q`, `page`, `pageSize`.
 */
internal class BoTransaksiRoutesInstallBoTransaksiRoutesClosure1x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val q = call.request.queryParameters
        val email = q["email"]?.trim().orEmpty()
        val dari = q["dari"]?.trim().orEmpty()
        val sampai = q["sampai"]?.trim().orEmpty()
        val search = q["q"]?.trim().orEmpty()
        // A missing or non-numeric page becomes 1, and zero or negative values are clamped up to
        // 1.
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        // pageSize defaults to 50 and is clamped to 1..200, so pageSize=500 becomes 200 and
        // pageSize=0 becomes 1.
        val pageSize = (q["pageSize"]?.toIntOrNull() ?: 50).coerceIn(1, 200)

        if (email.isBlank()) {
            call.respond(
                status = HttpStatusCode.BadRequest,
                message = BoTrxListResponse(
                    success = false,
                    message = "email wajib diisi",
                    total = 0,
                    page = page,
                    pageSize = pageSize,
                    items = emptyList(),
                ),
            )
            return
        }

        val db = tenant(registryService, email)
        if (db == null) {
            call.respond(
                status = HttpStatusCode.NotFound,
                message = BoTrxListResponse(
                    success = false,
                    message = "Database toko tidak ditemukan",
                    total = 0,
                    page = page,
                    pageSize = pageSize,
                    items = emptyList(),
                ),
            )
            return
        }

        val dariMillis = mulaiHari(dari)
        val sampaiMillis = akhirHari(sampai)
        // Converting to Long before multiplying keeps large page numbers from overflowing Int. For
        // example, page 3 with pageSize 50 gives offset 100.
        val offset = (page - 1).toLong() * pageSize

        val headDao = db.beliDao()
        val pagedHeads = headDao.selectHeadPaged(search, dariMillis, sampaiMillis, pageSize.toLong(), offset)
        // Counts every head matching the filters, not just this page, so the client can work out
        // the page count.
        val totalHead = headDao.countHeadFiltered(search, dariMillis, sampaiMillis).toInt()

        // An empty page skips the detail query. Otherwise one query fetches details for all of
        // this page's note numbers, which are then summed per note.
        val qtyPerNota: Map<String, Double> = if (pagedHeads.isEmpty()) {
            emptyMap()
        } else {
            val noTrxList = pagedHeads.map { it.noTrx }
            headDao.selectDetailsByNoTrxList(noTrxList).groupBy { it.noTrx }.mapValues { (_, lines) ->
                lines.sumOf { n(it.qty) }
            }
        }

        // The party name falls back from trimmed namaSupplier to trimmed supplier to "(Tanpa
        // Supplier)". Notes without detail lines get qty 0.0, and a null tanggal becomes an empty
        // string.
        call.respond(
            BoTrxListResponse(
                success = true,
                message = "",
                total = totalHead,
                page = page,
                pageSize = pageSize,
                items = pagedHeads.map { head ->
                    BoTrxRow(
                        noTrx = head.noTrx,
                        tanggal = head.tanggal ?: "",
                        pihak = head.namaSupplier?.trim().orEmpty().ifBlank { head.supplier?.trim().orEmpty() }
                            .ifBlank { "(Tanpa Supplier)" },
                        total = n(head.total),
                        qty = qtyPerNota[head.noTrx] ?: 0.0,
                        statusBayar = statusBayarDari(n(head.sisa), head.lunas),
                        isDeleted = head.isDeleted,
                    )
                },
            ),
        )
    }
}
