/*
 * Serves a per-nota sales report for one store: it reads email, dari and sampai from the query,
 * loads that store's sales heads for the period from its tenant database, drops deleted heads, and
 * answers with one row per nota and the summed total. Every failure goes through respondGagal.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.server.RegistryService

internal suspend fun RoutingContext.salesGroupNota(registryService: RegistryService) {
    val email = call.request.queryParameters["email"]?.trim().orEmpty()
    val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
    val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
    // Missing or whitespace-only parameters end the request with 400 before any database lookup.
    if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
        respondGagal(HttpStatusCode.BadRequest, "email, dari, dan sampai wajib diisi")
        return
    }
    val tenantDb = registryService.getTenantDb(email) ?: run {
        respondGagal(HttpStatusCode.NotFound, "Database toko tidak ditemukan")
        return
    }
    val dariLengkap = awalHari(dari)
    val sampaiLengkap = akhirHari(sampai)
    val heads = tenantDb.jualDao().selectHeadsByPeriod(dariLengkap, sampaiLengkap)
        .filter { it.isDeleted == 0 }
        .sortedWith(BoLaporanRoutesInstallBoLaporanRoutesInvokeSuspendInlinedSortedByDescendingClosure1x1x1())
    val rows = heads.map { BoSalesGroupNotaRow(label = it.noTrx, nilai = it.total) }
    val total = heads.sumOf { it.total }
    call.respond(BoSalesGroupNotaResponse(true, "", dari, sampai, rows, total))
}

/**
 * Sets the status first, then sends success false with the message, empty dates and rows, and a
 * zero total.
 */
private suspend fun RoutingContext.respondGagal(kode: HttpStatusCode, pesan: String) {
    call.response.status(kode)
    call.respond(BoSalesGroupNotaResponse(false, pesan, "", "", emptyList(), 0.0))
}
