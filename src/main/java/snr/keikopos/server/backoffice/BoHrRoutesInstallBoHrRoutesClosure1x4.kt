/*
 * Serves the list of one store's partners. It rejects a missing store email, finds that store's
 * database through tenant, then counts and fetches one page of partner rows, filtered by q when it
 * is given. The rows are mapped to BoRekananBaris and sent back with the total.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Daftar rekanan milik satu toko (param `email`), dengan pencarian (param `q`) dan paging.
 */
internal class BoHrRoutesInstallBoHrRoutesClosure1x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            // An email that is missing or only whitespace gets a 400 before any database lookup.
            if (email.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                return call.respond(BoAksiResponse(false, "Email toko wajib diisi"))
            }
            // If tenant finds no database for this email, the handler answers 404.
            val db = tenant(registryService, email)
                ?: return call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            // If q is empty after trimming, the handler uses the unfiltered count and page
            // queries.
            val q = call.request.queryParameters["q"].orEmpty().trim()
            val (offset, limit) = paramPaging(call)
            val dao = db.rekananDao()

            // DAO menerima penanda 1/0 untuk ikut menampilkan baris yang terhapus
            val terhapus = if (termasukTerhapus(call)) 1 else 0
            // The total counts every matching row, not only this page. The count and page queries
            // get the same terhapus flag, so they agree.
            val total = if (q.isEmpty()) dao.countAll(terhapus) else dao.countFiltered(q, terhapus)
            val rows = if (q.isEmpty()) dao.selectPaged(limit, offset, terhapus) else dao.selectFilteredPaged(q, limit, offset, terhapus)

            call.respond(
                BoRekananDaftar(
                    rows.map { BoRekananBaris(it.id, it.nama, it.alamat, it.telepon, it.kontak, it.jenisProses, it.npwp, it.keterangan, it.isDeleted) },
                    total,
                ),
            )
        }
    }
}
