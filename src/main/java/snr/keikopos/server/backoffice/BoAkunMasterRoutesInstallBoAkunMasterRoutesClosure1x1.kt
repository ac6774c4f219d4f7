/*
 * Serves a request for account header rows of the store database found from the "email" query
 * parameter, replying with a not-found status when no database is found. Non-deleted headers are
 * listed, with each header's category taken from its group, and are optionally narrowed by the
 * "untuk" parameter.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            // When no database is found, the 404 body is sent and the return leaves invoke, so no
            // query runs.
            val tenantDb = installBoAkunMasterRoutesTenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            // A missing parameter becomes empty, and any value other than "biaya" (matched after
            // trimming and lowercasing) keeps every header.
            val untuk = (call.request.queryParameters["untuk"] ?: "")
                .trim()
                .lowercase()
            // Group id -> category id of the group
            val groupKategori = tenantDb.akunGroupDao().selectAllList()
                .filter { it.isDeleted == 0 }
                .associate { it.id to it.categoryId }
            // A header whose group is deleted or absent finds no map entry, so "biaya" drops it
            // and otherwise it gets kategoriId 0.
            val baris = tenantDb.akunHeaderDao().selectAllList()
                .filter { it.isDeleted == 0 }
                .filter { kepala ->
                    when (untuk) {
                        "biaya" -> groupKategori[kepala.groupId] == 5
                        else -> true
                    }
                }
                .sortedWith(BoAkunMasterRoutesInstallBoAkunMasterRoutesInvokeSuspendInlinedSortedByClosure1x1x1())
                .map { kepala ->
                    BoAkunHeaderBaris(
                        id = kepala.id,
                        nama = kepala.nama,
                        groupId = kepala.groupId,
                        kategoriId = groupKategori[kepala.groupId] ?: 0,
                    )
                }
            // The count sent is the size of the filtered list.
            call.respond(BoAkunHeaderDaftar(baris, baris.size))
        }
    }
}
