/*
 * Handles a request for the detail of one service ticket. It reads an email and an id, resolves a
 * per-store database through registryService, then loads the ticket, its device, that device's
 * customer and the ticket's items. Each failed step returns early with BadRequest or NotFound and
 * success=false. Otherwise one success response carries the ticket row and item list. The class is
 * itself a suspend function over RoutingContext, so an instance can serve as a route body.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond

import snr.keikopos.server.RegistryService

/**
 * Route handler returning the detail of one service ticket, with its device,
 * customer and line items, for the sector back office.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure1x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = emailSektor(call, null)
            // A missing path parameter becomes an empty string and surrounding whitespace is
            // trimmed, so an id of "  " counts as absent in the check below.
            val id = call.parameters["id"]?.trim().orEmpty()
            // Both values must be non-blank, and this is checked before any database work.
            if (email.isBlank() || id.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, BoSektorServisDetailResponse(false, "email dan id wajib diisi"))
                return
            }
            val db = tenant(registryService, email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound, BoSektorServisDetailResponse(false, "Database toko tidak ditemukan"))
                return
            }
            // Fall back to the history list when the ticket is not found directly
            val t = db.serviceTicketDao().selectById(id)
                ?: db.serviceTicketDao().selectRiwayat().find { it.id == id }
            if (t == null) {
                call.respond(HttpStatusCode.NotFound, BoSektorServisDetailResponse(false, "Tiket servis tidak ditemukan"))
                return
            }
            // The device and customer are optional. A ticket with no deviceId gives a null device
            // and then a null customer, which yields an empty customer name rather than an error.
            val d = t.deviceId?.let { db.deviceCustomerDao().selectById(it) }
            val pelanggan = d?.let { db.customerDao().selectByKode(it.customerKode) }
            // With merek "Honda" and a blank model this gives "Honda". If both are blank the
            // joined text is empty, so the device type is used instead.
            val merekModel =
                listOfNotNull(d?.merek?.takeIf { it.isNotBlank() }, d?.model?.takeIf { it.isNotBlank() })
                    .joinToString(" ")
                    .ifBlank { sektorBersih(d?.tipeDevice) }
            // A null estimasiBiaya is sent as 0.0, while the other nullable text fields go through
            // sektorBersih.
            val row = BoSektorServisRow(
                id = t.id,
                noTicket = t.noTicket,
                deviceId = sektorBersih(t.deviceId),
                pelanggan = pelanggan?.nama.orEmpty(),
                perangkat = merekModel,
                noPolisi = sektorBersih(d?.noPolisi),
                status = t.status,
                estimasiBiaya = t.estimasiBiaya ?: 0.0,
                estimasiSelesai = sektorBersih(t.estimasiSelesai),
                totalPart = t.totalPart,
                totalJasa = t.totalJasa,
                totalBiaya = t.totalBiaya,
                teknisi = sektorBersih(t.teknisi),
                catatan = sektorBersih(t.catatan),
                tglMasuk = sektorBersih(t.tglMasuk),
                tglSelesai = sektorBersih(t.tglSelesai),
                noTrx = sektorBersih(t.noTrx),
                mekanikId = sektorBersih(t.mekanikId),
                isDeleted = t.isDeleted
            )
            // Items are looked up by the ticket's noTicket, not its id, and each item's isDeleted
            // flag is passed through unchanged.
            val items = db.ticketItemDao().selectByTicketTermasukVoid(t.noTicket).map { i ->
                BoSektorServisItem(
                    id = i.id,
                    urutan = i.urutan,
                    tipeItem = i.tipeItem,
                    kodeBarang = sektorBersih(i.kodeBarang),
                    varianId = sektorBersih(i.varianId),
                    unitId = sektorBersih(i.unitId),
                    noBatch = sektorBersih(i.noBatch),
                    namaItem = sektorBersih(i.namaItem),
                    qty = i.qty,
                    harga = i.harga,
                    subTotal = i.subTotal,
                    mekanikId = sektorBersih(i.mekanikId),
                    isDeleted = i.isDeleted
                )
            }
            // No status is given here, so Ktor sends 200 OK, with an empty message on success.
            call.respond(
                BoSektorServisDetailResponse(
                    success = true,
                    message = "",
                    tiket = row,
                    items = items
                )
            )
        }
    }
}
