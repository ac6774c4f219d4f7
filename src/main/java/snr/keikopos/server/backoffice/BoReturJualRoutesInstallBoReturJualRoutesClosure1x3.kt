package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Lists a customer's sales invoices that still have an outstanding balance, for sales returns.
class BoReturJualRoutesInstallBoReturJualRoutesClosure1x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // Missing email or customer is rejected before any database lookup.
            val email = emailPbDariCall(call)
            if (email.isBlank()) return gagalRj(this, "email wajib diisi")
            val custQuery = (call.request.queryParameters["customer"] ?: "").trim()
            if (custQuery.isBlank()) return gagalRj(this, "customer wajib diisi")
            val db = tenant(registryService, email)
            // An unknown tenant answers 404 with a failure body instead of an empty list.
            if (db == null) { call.response.status(HttpStatusCode.NotFound); call.respond(BoAksiResponse(false, "Database toko tidak ditemukan")); return }
            // Invoice heads are fetched in pages of 200 until an empty page; the balance and
            // customer filters run on all of them. The
            // customer match is exact after trimming both sides, and a null customer never
            // matches.
            val heads = db.jualDao().selectHeadPaged("", null, null, 200L, 0L).toMutableList()
            var offset = 200L
            while (true) {
                val page = db.jualDao().selectHeadPaged("", null, null, 200L, offset)
                if (page.isEmpty()) break
                heads += page
                offset += 200L
            }
            call.respond(
                BoReturJualFakturListResponse(
                    true,
                    heads
                        .filter { nRj(it.sisa) > 0.0 && it.customer?.trim() == custQuery }
                        .map { BoReturJualFakturRow(it.noTrx, it.tanggal ?: "", it.namaCustomer ?: "", nRj(it.total), nRj(it.sisaFaktur ?: it.sisa)) }
                )
            )
        }
    }
}
