/*
 * Handles a back-office request that lists kas bon entries for one tenant. It resolves the tenant
 * database from the email parameter, then reads the paging and filter parameters. It fetches one
 * page of rows and the matching total from the DAO, maps the rows to response items and returns
 * them with the paging values.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Lists the kas bon entries of a tenant database, paged and filtered by query parameters. */
internal class BoKasRoutesInstallBoKasRoutesClosure1x9(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val db = tenant(registryService, email)
        // An unknown or absent email ends with 404 before any filter parameter is read.
        if (db == null) {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }

        val q = call.request.queryParameters["q"]?.trim()?.lowercase().orEmpty()
        val dari = call.request.queryParameters["dari"]?.trim()?.takeIf { it.isNotEmpty() }
        val sampai = call.request.queryParameters["sampai"]?.trim()?.takeIf { it.isNotEmpty() }
        // A missing, non-numeric, zero or negative page becomes 1; pageSize defaults to 20 and is
        // clamped to 1..200.
        val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull()?.coerceIn(1, 200) ?: 20

        val dao = db.kasBonDao()
        // The offset is computed as a Long, so page 3 with pageSize 20 skips 40 rows and a huge
        // page number cannot overflow Int.
        val items = dao.selectBonPaged(
            dari.orEmpty(),
            sampai.orEmpty(),
            q,
            pageSize,
            (page - 1).toLong() * pageSize,
        )
        // The count uses the same filters as the page query, so total covers every matching row;
        // absent dates go in as empty strings.
        val total = dao.hitungBonPaged(dari.orEmpty(), sampai.orEmpty(), q)

        val bonItems = items.map {
            BoKasBonItem(
                id = it.id,
                noTrx = it.noTrx,
                tanggal = it.tanggal,
                karyawanId = it.karyawanId,
                namaKaryawan = it.namaKaryawan,
                jumlah = it.jumlah,
                metodeBayar = it.metodeBayar,
                bank = it.bank,
                keterangan = it.keterangan,
            )
        }

        call.respond(
            BoKasBonListResponse(total = total.toInt(), page = page, pageSize = pageSize, items = bonItems),
        )
    }
}
