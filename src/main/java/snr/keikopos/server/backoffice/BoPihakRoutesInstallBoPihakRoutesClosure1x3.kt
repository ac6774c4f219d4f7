/*
 * Soft-deletes one supplier through a route handler: it reads an id and email, finds the tenant
 * database, loads the row and writes it back marked deleted and unsynced.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Hapus supplier (soft delete): baris ditandai terhapus dan rowVersion dinaikkan.
 */
internal class BoPihakRoutesInstallBoPihakRoutesClosure1x3(
  private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

  override suspend fun invoke(context: RoutingContext) {
    val call = context.call
    val req = call.receive<BoIdRequest>()
    // The email is trimmed before lookup, and a missing tenant ends with 404.
    val db = installBoPihakRoutesTenant(registryService, req.email.trim()) ?: run {
      call.response.status(HttpStatusCode.NotFound)
      call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
      return
    }
    val dao = db.supplierDao()
    // An unknown id also gets 404.
    val baris = dao.selectById(req.id) ?: run {
      call.response.status(HttpStatusCode.NotFound)
      call.respond(BoAksiResponse(false, "Supplier tidak ditemukan"))
      return
    }
    // rowVersion always rises, even if the clock lags: a stored 5000 with a clock of 4000 gives
    // 5001.
    db.supplierDao().upsert(
      baris.copy(
        rowVersion = maxOf(System.currentTimeMillis(), baris.rowVersion + 1L),
        isDeleted = 1,
        isSynced = 0,
      ),
    )
    call.respond(BoAksiResponse(true, "Supplier dihapus"))
  }
}
