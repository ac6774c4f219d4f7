/*
 * Serves an item-level sales report for the back office as a Ktor route body. It reads query
 * parameters, finds a tenant database through RegistryService by email, and loads sale heads and
 * detail lines for the period. Heads are filtered first and keyed by noTrx, so a detail line
 * survives only if its transaction head survived. Each row also takes its customer name and user
 * from that head. Every failure path sets a status, responds with success=false and an empty row
 * list, and returns.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.server.RegistryService

/**
 * Implements suspend (RoutingContext) -> Unit, so an instance can be passed directly as a route
 * handler. It keeps no per-request state beyond the injected registry service.
 */
internal class BoLaporanRoutesInstallBoLaporanRoutesClosure1x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
            val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
            val search = call.request.queryParameters["search"]?.trim().orEmpty()
            // A missing, unparsable or non-positive page becomes 1. For example, page=0 and
            // page=abc both give 1.
            val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            // The limit is clamped to 0..500 and defaults to 50, so limit=900 becomes 500. A limit
            // of 0 later means no pagination: every row is returned and paginasi is null.
            val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(0, 500) ?: 50

            // Only email, dari and sampai are required, and a value that is blank after trimming
            // counts as missing. Every other filter is optional and is ignored when blank.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(
                    BoLaporanItemResponse(
                        success = false,
                        message = "email, dari, dan sampai wajib diisi",
                        dari = "",
                        sampai = "",
                        ringkasan = null,
                        paginasi = null,
                        rows = emptyList()
                    )
                )
                return
            }

            // A null tenant database means the email has no store, which is answered with 404.
            val tenantDb = registryService.getTenantDb(email)
            if (tenantDb == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(
                    BoLaporanItemResponse(
                        success = false,
                        message = "Database toko tidak ditemukan",
                        dari = "",
                        sampai = "",
                        ringkasan = null,
                        paginasi = null,
                        rows = emptyList()
                    )
                )
                return
            }

            // The converted bounds are used for both period queries and are echoed back as dari
            // and sampai in both the success response and the too-wide error.
            val dariLengkap = awalHari(dari)
            val sampaiLengkap = akhirHari(sampai)
            val customer = call.request.queryParameters["customer"]?.trim().orEmpty()
            val user = call.request.queryParameters["user"]?.trim().orEmpty()
            val barang = call.request.queryParameters["barang"]?.trim().orEmpty()
            val lokasi = call.request.queryParameters["lokasi"]?.trim().orEmpty()
            val jenis = call.request.queryParameters["jenis"]?.trim().orEmpty()
            val jualDao = tenantDb.jualDao()

            // Pakai tanggal lengkap (awal hari s.d. akhir hari).
            // Lalu difilter ke trx aktif + filter BO di memori; detail ikut berdasarkan nomor trx itu.
            val heads = jualDao.selectHeadsByPeriod(dariLengkap, sampaiLengkap)
                .filter { head -> head.isDeleted == 0 }
                .filter { head ->
                    (customer.isBlank() || head.customer == customer) &&
                        (user.isBlank() || head.userId.orEmpty() == user)
                }
                .associateBy { it.noTrx }
            // Details are loaded for the same period and kept only when their noTrx is a surviving
            // head. Lines of deleted transactions, or of transactions excluded by customer or
            // user, therefore drop out too.
            val details = jualDao.selectDetailsByPeriod(dariLengkap, sampaiLengkap)
                .filter { detail -> heads.containsKey(detail.noTrx) }
                .filter { detail ->
                    (barang.isBlank() || detail.kodeBarang.orEmpty() == barang) &&
                        (lokasi.isBlank() || detail.lokasi.orEmpty() == lokasi) &&
                        (jenis.isBlank() || detail.jenis.orEmpty() == jenis)
                }

            // Ringkasan item-level ikut HANYA trx yang punya detail lolos filter barang/lokasi/jenis.
            // Tanpa filter detail, pakai semua head (termasuk trx tanpa baris detail).
            val adaFilterDetail = barang.isNotBlank() || lokasi.isNotBlank() || jenis.isNotBlank()
            // With a detail filter, the summary counts only heads that have at least one matching
            // line. A trx with no detail rows is then excluded.
            val headsRingkasan: List<JualHeadEntity> = if (adaFilterDetail) {
                val noTrxAda = details.mapTo(HashSet()) { it.noTrx }
                heads.values.filter { it.noTrx in noTrxAda }
            } else heads.values.toList()

            // Batas 50000 baris. Tidak dipotong diam-diam — kalau melebihi, minta persempit rentang.
            // Laporan item dipaginasi di memori.
            if (details.size > 50000) {
                // The row count is checked after the customer, user, barang, lokasi and jenis
                // filters but before the search filter. A narrow search over a wide period can
                // therefore still be rejected.
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(
                    BoLaporanItemResponse(
                        success = false,
                        message = "Periode terlalu lebar (${details.size} baris). Persempit rentang tanggal.",
                        dari = dariLengkap,
                        sampai = sampaiLengkap,
                        ringkasan = null,
                        paginasi = null,
                        rows = emptyList()
                    )
                )
                return
            }

            // Search is case-insensitive and matches item code, item name, the head's customer
            // name or noTrx. Sorting by head date, then noTrx, then idx keeps each transaction's
            // lines together and in order. A head without a date sorts as an empty string, ahead
            // of dated ones.
            val filteredDetails = details.filter { detail ->
                if (search.isBlank()) true
                else {
                    val head = heads[detail.noTrx]
                    detail.kodeBarang.orEmpty().contains(search, true) ||
                        detail.namaBarang.orEmpty().contains(search, true) ||
                        head?.namaCustomer.orEmpty().contains(search, true) ||
                        detail.noTrx.contains(search, true)
                }
            }.sortedWith(
                compareBy<JualDetailEntity> { heads[it.noTrx]?.tanggal.orEmpty() }
                    .thenBy { it.noTrx }
                    .thenBy { it.idx }
            )

            val semua = filteredDetails.map { detail ->
                val subTotal = n(detail.subTotal)
                val subHpp = n(detail.subHpp)
                // Worked example: subTotal 200 and subHpp 150 give laba 50 and labaPersen 25.0.
                // When subTotal is zero or negative, labaPersen is 0.0 rather than a division by
                // zero.
                val laba = subTotal - subHpp
                val head = heads[detail.noTrx]
                // satuan prefers satuan2 when it is non-blank and falls back to satuan. A missing
                // or blank customer name shows as "Umum".
                BoItemRow(
                    noTrx = detail.noTrx,
                    tanggal = detail.tanggal.orEmpty(),
                    idx = detail.idx,
                    jenis = detail.jenis.orEmpty(),
                    kode = detail.kodeBarang.orEmpty(),
                    namaBarang = detail.namaBarang.orEmpty(),
                    satuan = detail.satuan2?.takeIf { it.isNotBlank() } ?: detail.satuan.orEmpty(),
                    lokasi = detail.lokasi.orEmpty(),
                    qty = n(detail.qty),
                    harga = n(detail.harga),
                    discount = n(detail.subDiscount),
                    subTotal = subTotal,
                    subHpp = subHpp,
                    laba = laba,
                    labaPersen = if (subTotal > 0) laba / subTotal * 100.0 else 0.0,
                    namaCustomer = head?.namaCustomer?.trim()?.takeIf { it.isNotBlank() } ?: "Umum",
                    user = head?.userId.orEmpty()
                )
            }

            // Example: page 3 with limit 50 drops 100 rows and takes the next 50. A page past the
            // end yields an empty list while still answering with success.
            val rows = if (limit == 0) semua else semua.drop((page - 1) * limit).take(limit)
            // The summary uses headsRingkasan and the details from before the search filter, so it
            // ignores search, whereas rows and totalBaris reflect it. totalHalaman is a ceiling
            // division: 101 rows at limit 50 gives 3 pages, and zero rows gives 0.
            call.respond(
                BoLaporanItemResponse(
                    success = true,
                    message = "",
                    dari = dariLengkap,
                    sampai = sampaiLengkap,
                    ringkasan = hitungRingkasan(headsRingkasan, details),
                    paginasi = if (limit == 0) null else BoLaporanPaginasi(
                        halaman = page, limit = limit, totalBaris = semua.size.toLong(),
                        totalHalaman = if (semua.isEmpty()) 0 else (semua.size + limit - 1) / limit
                    ),
                    rows = rows
                )
            )
        }
    }
}
