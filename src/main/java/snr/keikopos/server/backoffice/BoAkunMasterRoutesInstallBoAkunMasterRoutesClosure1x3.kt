/*
 * Lists one store's `akun` master rows for the back office, a page at a time. It reads the store
 * email, resolves that store's database through the registry, and then queries the akun DAO. The
 * query uses optional search text, page size, page number and a deleted-rows flag, and the reply
 * carries the mapped rows plus a total.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Satu toko: tabel master `akun`.
internal class BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend operator fun invoke(context: RoutingContext) {
                val call = context.call
                val email = call.request.queryParameters["email"]?.trim().orEmpty()
                // Email is trimmed first, so whitespace-only input also gets 400 before any
                // database lookup.
                if (email.isBlank()) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(BoAksiResponse(false, "Email toko wajib diisi"))
                    return
                }
                val db = tenant(registryService, email)
                if (db == null) {
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                    return
                }
                val q = call.request.queryParameters["q"]?.trim().orEmpty()
                val limit = batasHalaman(call.request.queryParameters["pageSize"])
                // Page 3 with a limit of 20 gives offset (3 - 1) * 20 = 40.
                val offset = (nomorHalaman(call.request.queryParameters["page"]) - 1L) * limit
                val dao = db.akunDao()
                // The DAO takes the deleted-rows flag as an integer, 1 to include them and 0 to
                // leave them out.
                val termasuk = if (termasukTerhapus(call)) 1 else 0
                val baris = if (q.isEmpty()) {
                    dao.selectPaged(limit, offset, termasuk)
                } else {
                    dao.selectFilteredPaged(q, limit, offset, termasuk)
                }
                // The total uses the same filter and flag as the row query, so it counts every
                // matching row rather than this page.
                val total = if (q.isEmpty()) {
                    dao.selectCount(termasuk)
                } else {
                    dao.countFiltered(q, termasuk)
                }
                val items = baris.map {
                    BoCoaBaris(
                        it.kodeAkun,
                        it.headerId,
                        it.nama,
                        it.normalPost,
                        it.saldoAwal,
                        it.isBalanceSheet,
                        it.isIncomeStatement,
                        it.isDeleted,
                    )
                }
                call.respond(BoCoaDaftar(items, total.toInt()))
            
    }

}
