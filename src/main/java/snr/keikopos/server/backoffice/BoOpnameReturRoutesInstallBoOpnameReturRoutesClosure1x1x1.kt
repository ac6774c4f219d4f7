/*
 * Serves a Ktor route that returns one page of stock opname rows from the tenant database found
 * through the email query parameter. The invoke method normalizes the query parameters and rejects
 * a blank email with 400 or an unknown tenant with 404. It then runs a paged select and a count
 * with the same filters, so the total describes every match while the items hold only one page.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Route body that lists a tenant's stock opname rows, filtered by date range,
 * keyword and void flag, and paged.
 */
internal class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x1x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.request.queryParameters["email"].orEmpty().trim()
        val dariInput = call.request.queryParameters["dari"].orEmpty().trim()
        val sampaiInput = call.request.queryParameters["sampai"].orEmpty().trim()
        val keyword = call.request.queryParameters["q"].orEmpty().trim()
        // Only the text "true", in any letter case, gives 1; an absent parameter or any other
        // value gives 0.
        val includeVoid = if (call.request.queryParameters["includeVoid"]?.toBoolean() == true) 1 else 0
        // A missing or non-numeric page falls back to 1, and zero or negative values are raised to
        // 1.
        val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        // pageSize defaults to 50 and is clamped to 1..200, so 500 becomes 200 and 0 becomes 1.
        val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50

        // Error responses still echo the normalized page and pageSize so their shape matches a
        // successful response.
        if (email.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(
                BoOpnameListResponse(
                    success = false,
                    message = "email wajib diisi",
                    total = 0,
                    page = page,
                    pageSize = pageSize,
                    items = emptyList()
                )
            )
            return
        }

        val tenantDb = tenant(registryService, email)
        if (tenantDb == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(
                BoOpnameListResponse(
                    success = false,
                    message = "Database toko tidak ditemukan",
                    total = 0,
                    page = page,
                    pageSize = pageSize,
                    items = emptyList()
                )
            )
            return
        }

        // Blank dari or sampai inputs become null and are never passed to mulaiHari or akhirHari.
        val dari = dariInput.takeIf { it.isNotBlank() }?.let { mulaiHari(it) }
        val sampai = sampaiInput.takeIf { it.isNotBlank() }?.let { akhirHari(it) }
        val dao = tenantDb.stockOpnameDao()
        // Rows to skip before this page: page 3 with pageSize 50 gives (3 - 1) * 50 = 100.
        val offset = ((page - 1) * pageSize).toLong()
        val rows = dao.selectPaged(keyword, dari, sampai, includeVoid != 0, pageSize.toLong(), offset)
        // The count gets the same keyword, date and void filters but no limit or offset, so total
        // counts every matching row.
        val total = dao.countFiltered(keyword, dari, sampai, includeVoid != 0)

        call.respond(
            BoOpnameListResponse(
                success = true,
                message = "",
                total = total.toInt(),
                page = page,
                pageSize = pageSize,
                items = rows.map { row ->
                    BoOpnameRow(
                        id = row.id,
                        noTrx = row.noTrx,
                        tanggal = row.tanggal.orEmpty(),
                        kodeBarang = row.kodeBarang,
                        namaBarang = row.namaBarang.orEmpty(),
                        lokasi = lokasiStok(row.lokasi),
                        sebelum = n(row.sebelum),
                        sekarang = n(row.sekarang),
                        selisih = n(row.selisih),
                        hpp = n(row.hpp),
                        subTotal = n(row.subTotal),
                        keterangan = row.keterangan.orEmpty(),
                        isDeleted = row.isDeleted
                    )
                }
            )
        )
    }
}
