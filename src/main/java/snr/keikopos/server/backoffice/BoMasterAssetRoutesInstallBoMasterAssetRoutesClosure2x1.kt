/*
 * Lists store types from the tenant database resolved by the `email` query parameter: the tenant
 * is looked up first, then rows are loaded, filtered by `q` and mapped to BoJenisItem for the
 * response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Daftar jenis toko untuk `email`, disaring dengan `q` pada kode atau nama.
 * Data terhapus ikut bila [termasukTerhapus] bernilai benar.
 */
internal class BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure2x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            // A missing `email` becomes an empty string and is still passed to tenant; a null
            // result answers 404 and returns before any DAO access.
            val db = tenant(registryService, email)
                ?: run {
                    call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                    return
                }
            val q = call.request.queryParameters["q"]?.trim().orEmpty()
            val dao = db.jenisDao()
            // When termasukTerhapus is true, the rows come from selectAfter(0L); otherwise they
            // come from selectAllList.
            val daftar = if (termasukTerhapus(call)) dao.selectAfter(0L) else dao.selectAllList()
            // An empty `q` keeps every row. A null kode or nama counts as empty, so with `q` "ab"
            // a row with kode "XAB" and null nama still matches, case-insensitively.
            val items = daftar
                .filter { row ->
                    q.isEmpty() ||
                        (row.kode ?: "").contains(q, ignoreCase = true) ||
                        (row.nama ?: "").contains(q, ignoreCase = true)
                }
                .map { row -> BoJenisItem(row.kode, row.nama, row.isDeleted) }
            // If no row matches, the response is an empty list rather than an error.
            call.respond(items)
        }
    }
}
