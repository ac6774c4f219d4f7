/*
 * Answers a request for a store's purchase drafts: it reads the owner email, opens that owner's
 * tenant database and returns its temporary PEMBELIAN transactions as a list.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal suspend fun RoutingContext.respondBoPembelianTempList(registryService: RegistryService) {
    val owner = emailPbDariCall(call)
    // A blank owner email ends the request here, before any tenant lookup.
    if (owner.isBlank()) {
        gagalPb("email wajib diisi")
        return
    }
    val userId = call.request.queryParameters["userId"].orEmpty().trim()
    val db = tenant(registryService, owner)
    if (db == null) {
        call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
        return
    }
    // With no userId every purchase draft is returned; with one, listOfNotNull turns a missing row
    // into an empty list.
    val rows = if (userId.isBlank()) {
        db.tempTransaksiDao().selectByJenis("PEMBELIAN")
    } else {
        listOfNotNull(db.tempTransaksiDao().selectByJenisAndUser("PEMBELIAN", userId))
    }
    val items = rows.map { t ->
        BoPembelianTempDraft(
            id = t.id,
            noTrx = t.noTrx,
            userId = t.userId,
            headJson = t.headJson,
            detailsJson = t.detailsJson,
            extraJson = t.extraJson,
            updatedAt = t.updatedAt,
        )
    }
    // When no drafts exist, the response carries an empty items list.
    call.respond(BoPembelianTempListResponse(items = items))
}
