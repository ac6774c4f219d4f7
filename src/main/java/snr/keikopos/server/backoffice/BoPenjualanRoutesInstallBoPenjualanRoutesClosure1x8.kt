/*
 * Handles a route by resolving the caller's store database from the email emailDariCall returns,
 * reading pending sale heads, then loading each head's detail lines into one response row per
 * head; both early exits respond before any query runs.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.models.toModel
import snr.keikopos.server.RegistryService

/**
 * Lists the pending sales of the caller's store, each with its detail lines,
 * optionally filtered by the "q" query parameter.
 */
internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x8(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = emailDariCall(context)
        // A blank email stops here with respondGagal, so tenant is never looked up.
        if (email.isBlank()) {
            context.respondGagal("email wajib diisi")
            return
        }
        val database = tenant(registryService, email)
        if (database == null) {
            call.respond(HttpStatusCode.NotFound, BoPenjualanAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        // A missing "q" becomes an empty string after trimming, never null.
        val q = call.request.queryParameters["q"]?.trim().orEmpty()
        val dao = database.jualDao()
        val headDb = dao.selectPendingHeadsList(q)
        val items = headDb.map { h ->
            val detailDb = database.jualDao().selectPendingDetailsByNoTrx(h.noTrx)
            val detailModel = detailDb.map { it.toModel() }
            // details and items share the same list; itemCount is its size.
            BoPenjualanPendingRow(
                head = h.toModel(),
                noTrx = h.noTrx,
                tanggal = h.tanggal,
                kodeCustomer = h.customer,
                namaCustomer = h.namaCustomer,
                total = h.total.nBo(),
                itemCount = detailModel.size,
                details = detailModel,
                items = detailModel,
            )
        }
        call.respond(BoPenjualanPendingListResponse(items = items))
    }
}
