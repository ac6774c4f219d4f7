/*
 * Resolves a store database from the email query parameter and answers with one page of cash-out
 * records plus the total match count. Query values are trimmed, defaulted and bounded before the
 * same filters go to both DAO calls.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.KasKeluarEntity
import snr.keikopos.server.RegistryService

/**
 * Daftar kas keluar per halaman. Query: email, q, dari, sampai, page, pageSize.
 * Dari/sampai yang kosong diganti dariMin/sampaiMax, lalu di-passing langsung ke DAO.
 */
internal class BoKasRoutesInstallBoKasRoutesClosure1x5(
    private val dariMin: String,
    private val sampaiMax: String,
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext): Unit = with(context) {
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val db = boKasTenant(registryService, email)
        // An unknown or empty email yields 404 with a failure body, and the early return skips all
        // queries.
        if (db == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val q = call.request.queryParameters["q"]?.trim().orEmpty()
        val dari = call.request.queryParameters["dari"]?.trim()?.takeIf { it.isNotEmpty() } ?: dariMin
        val sampai = call.request.queryParameters["sampai"]?.trim()?.takeIf { it.isNotEmpty() } ?: sampaiMax
        // Non-numeric or missing page becomes 1 and pageSize is clamped to 1..200, so page=3 with
        // pageSize=50 gives offset 100.
        val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val pageSize = (call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20).coerceIn(1, 200)
        val offset = (page - 1) * pageSize

        val rows = db.kasKeluarDao().selectPaged(q, dari, sampai, pageSize, offset)
        // Counts every row matching the filters, not just this page, so clients can derive the
        // page count.
        val total = db.kasKeluarDao().countFiltered(q, dari, sampai)
        val items = rows.map { e: KasKeluarEntity ->
            BoKasItem(
                id = e.id,
                noTrx = e.noTrx,
                tanggal = e.tanggal,
                kodeAkun = e.kodeAkun,
                jumlah = e.jumlah,
                keterangan = e.keterangan,
                userId = e.userId,
                lokasi = e.lokasi,
                isDeleted = e.isDeleted
            )
        }
        // Echoes the adjusted page and pageSize, not the raw query values.
        call.respond(BoKasListResponse(total = total, page = page, pageSize = pageSize, items = items))
    }
}
