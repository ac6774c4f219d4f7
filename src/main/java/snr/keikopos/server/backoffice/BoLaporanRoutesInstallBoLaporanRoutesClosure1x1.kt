/*
 * Serves a back-office sales report for one tenant over a date period, driven entirely by query
 * parameters. It finds the tenant database by email and loads transaction headers and details for
 * the period. Headers are filtered by customer and user, and details are kept only for surviving
 * headers and matching product filters. When a product filter is set, headers are narrowed back to
 * those with a matching detail, then searched, sorted, mapped to rows and paged.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Handler laporan penjualan back office: header dan detail per periode, dengan filter, pencarian dan paginasi.
internal class BoLaporanRoutesInstallBoLaporanRoutesClosure1x1 internal constructor(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val email = routingContext.call.request.queryParameters["email"]?.trim().orEmpty()
        val dari = routingContext.call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = routingContext.call.request.queryParameters["sampai"]?.trim().orEmpty()
        val search = routingContext.call.request.queryParameters["search"]?.trim().orEmpty()
        // A missing or non-numeric page falls back to 1, and zero or negative values are raised to
        // 1.
        val page = (routingContext.call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        // The limit defaults to 50 and is clamped to 0..500. A limit of 0 turns paging off, so
        // every row is returned and the paging block is null.
        val limit = (routingContext.call.request.queryParameters["limit"]?.toIntOrNull() ?: 50).coerceIn(0, 500)

        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            routingContext.call.respond(
                HttpStatusCode.BadRequest,
                BoLaporanPenjualanResponse(false, "email, dari, dan sampai wajib diisi", "", "", null, null, emptyList())
            )
            return
        }

        // A null result means no database is registered for this email, so the request ends with
        // 404 before any further parameters are read.
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            routingContext.call.respond(
                HttpStatusCode.NotFound,
                BoLaporanPenjualanResponse(false, "Database toko tidak ditemukan", "", "", null, null, emptyList())
            )
            return
        }

        val dariLengkap = awalHari(dari)
        val sampaiLengkap = akhirHari(sampai)

        // Filter header: customer, user
        val customer = routingContext.call.request.queryParameters["customer"]?.trim().orEmpty()
        val user = routingContext.call.request.queryParameters["user"]?.trim().orEmpty()
        // Filter detail: lokasi, jenis produk, dan kode barang
        val lokasi = routingContext.call.request.queryParameters["lokasi"]?.trim().orEmpty()
        val jenis = routingContext.call.request.queryParameters["jenis"]?.trim().orEmpty()
        val barang = routingContext.call.request.queryParameters["barang"]?.trim().orEmpty()

        val headsFiltered = tenantDb.jualDao()
            .selectHeadsByPeriod(dariLengkap, sampaiLengkap)
            .filter { it.isDeleted == 0 }
            .filter { h ->
                (customer.isBlank() || h.customer == customer) &&
                (user.isBlank() || (h.userId ?: "") == user)
            }
        // Surviving transaction numbers go into a set so that each detail's membership check below
        // is a hash lookup.
        val headsNo = headsFiltered.map { it.noTrx }.toSet()

        // Null detail fields are compared as empty strings, so such a detail never matches a
        // non-blank filter.
        val detailsFiltered = tenantDb.jualDao()
            .selectDetailsByPeriod(dariLengkap, sampaiLengkap)
            .filter { d ->
                d.noTrx in headsNo &&
                (lokasi.isBlank() || (d.lokasi ?: "") == lokasi) &&
                (jenis.isBlank() || (d.jenis ?: "") == jenis) &&
                (barang.isBlank() || (d.kodeBarang ?: "") == barang)
            }

        // Jika filter produk aktif, header difilter lagi berdasarkan noTrx yang punya detail cocok.
        val headsAkhir = if (lokasi.isNotBlank() || jenis.isNotBlank() || barang.isNotBlank()) {
            // Without this step, a product filter would still list every header whose customer and
            // user match, even when none of its details do.
            val noTrxCocok = detailsFiltered.map { it.noTrx }.toSet()
            headsFiltered.filter { it.noTrx in noTrxCocok }
        } else {
            headsFiltered
        }

        // The search matches transaction number or customer name without regard to case. It only
        // shapes the listed rows, because the summary below is built from headsAkhir and
        // detailsFiltered and so ignores both search and paging.
        val semuaBaris = headsAkhir
            .filter { h ->
                search.isBlank() || h.noTrx.contains(search, true) ||
                    (h.namaCustomer ?: "").contains(search, true)
            }
            .sortedWith(BoLaporanRoutesInstallBoLaporanRoutesInvokeSuspendInlinedSortedByDescendingClosure1x1x1())
            .map { it.keBarisNota() }

        // For example, with 120 rows and a limit of 50, page 3 skips 100 rows and keeps 20. A page
        // past the end yields an empty list.
        val barisHalaman = if (limit == 0) semuaBaris
                           else semuaBaris.drop((page - 1) * limit).take(limit)

        // Total pages is a ceiling division: (120 + 50 - 1) / 50 = 3. It is 0 when no rows match.
        routingContext.call.respond(
            BoLaporanPenjualanResponse(
                true,
                "",
                dariLengkap,
                sampaiLengkap,
                hitungRingkasan(headsAkhir, detailsFiltered),
                if (limit == 0) null else BoLaporanPaginasi(
                    page,
                    limit,
                    semuaBaris.size.toLong(),
                    if (semuaBaris.isEmpty()) 0 else (semuaBaris.size + limit - 1) / limit
                ),
                barisHalaman
            )
        )
    }
}
