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
            // The balance and customer filters run on every invoice head, newest first. The
            // customer match is exact after trimming both sides, and a null customer never
            // matches.
            call.respond(
                BoReturJualFakturListResponse(
                    true,
                    db.jualDao().selectAllHeadList()
                        .filter { nRj(it.sisa) > 0.0 && it.customer?.trim() == custQuery }
                        .map { BoReturJualFakturRow(it.noTrx, it.tanggal ?: "", it.namaCustomer ?: "", nRj(it.total), nRj(it.sisaFaktur ?: it.sisa)) }
                )
            )
        }
    }
}
