/*
 * Serves one page of purchase-return heads for a store. It reads and clamps the query parameters,
 * finds the tenant database from the email, then runs a paged head query and a count query with
 * the same filters. Each head is mapped to a response row. Failures answer 400 or 404 with an
 * empty list that still echoes page and pageSize.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Daftar retur beli (paged).
 *
 * Parameter:
 * - email: wajib
 * - q: opsional
 * - dari/sampai: opsional tanggal
 * - includeVoid: opsional (true/false), default false
 * - page: opsional, default 1
 * - pageSize: opsional, default 50 (max 200)
 */
internal class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x3x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val q = call.request.queryParameters["q"]?.trim().orEmpty()
            val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
            val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
            // toBoolean gives true only for "true" in any letter case, so any other value means
            // false.
            val includeVoid = call.request.queryParameters["includeVoid"]?.toBoolean() ?: false
            // Missing, unparseable or non-positive values all become page 1.
            val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            // Out-of-range sizes are clamped: for example, 500 becomes 200 and 0 becomes 1.
            val pageSize = (call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50).coerceIn(1, 200)

            // The email is checked after trimming, so a value of only spaces counts as missing.
            if (email.isBlank()) {
                call.respond(status = HttpStatusCode.BadRequest, BoReturListResponse(false, "email wajib diisi", 0, page, pageSize, emptyList()))
                return
            }

            val tenantDb = installBoOpnameReturRoutesTenant(registryService, email)
            if (tenantDb == null) {
                call.respond(status = HttpStatusCode.NotFound, BoReturListResponse(false, "Database toko tidak ditemukan", 0, page, pageSize, emptyList()))
                return
            }

            // A blank date leaves that bound null, which is passed on to the query unchanged.
            val startDate = if (dari.isNotBlank()) mulaiHari(dari) else null
            val endExclusive = if (sampai.isNotBlank()) akhirHari(sampai) else null

            val dao = tenantDb.returBeliDao()
            // With page 3 and pageSize 50, the offset is 100.
            val offset = ((page - 1) * pageSize).toLong()

            val heads = dao.selectHeadPaged(
                q = q,
                fromDate = startDate,
                toDate = endExclusive,
                includeVoid = includeVoid,
                limit = pageSize.toLong(),
                offset = offset
            )

            // The count uses the same filters but no limit or offset, so total covers every
            // matching row.
            val total = dao.countHeadFiltered(
                q = q,
                fromDate = startDate,
                toDate = endExclusive,
                includeVoid = includeVoid
            ).toInt()

            // Blank names count as missing. The party falls back from namaSupplier to supplier to
            // a placeholder, and the payment method defaults to "Tunai".
            val items = heads.map { h ->
                BoReturRow(
                    noTrx = h.noTrx,
                    tanggal = h.tanggal,
                    pihak = h.namaSupplier?.trim()?.takeIf { it.isNotBlank() }
                        ?: h.supplier?.trim()?.takeIf { it.isNotBlank() }
                        ?: "(Tanpa Supplier)",
                    nilai = n(h.total),
                    metodeBayar = h.metodeBayar?.trim()?.takeIf { it.isNotBlank() } ?: "Tunai",
                    noFakturPotong = h.noFakturPotong ?: "",
                    isDeleted = h.isDeleted
                )
            }

            // The response echoes the clamped page and pageSize, not the raw parameters.
            call.respond(BoReturListResponse(true, "", total, page, pageSize, items))
        }
    }
}
