/*
 * Builds a back-office report of spare parts used on service tickets for one store's database over
 * a requested period. It validates the email, dari and sampai query parameters, resolves the
 * tenant database, keeps tickets whose tglMasuk passes dalamPeriodeServis, then gathers their
 * KOMPONEN items. Items are grouped per part into rows with code, total quantity and subtotal, and
 * answered as a BoRepData with a grand-total footer.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Sektor Servis — Spare Part Terpakai: item tiket servis bertipe KOMPONEN.
 * Diringkas per komponen dalam periode: qty + subtotal.
 */
internal class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x7(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // Trimming before orEmpty makes a missing or whitespace-only parameter empty, so it
            // fails the blank check below.
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
            val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()

            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email, dari, dan sampai wajib diisi"))
                return
            }

            val tenantDb = registryService.getTenantDb(email) ?: run {
                call.response.status(HttpStatusCode.NotFound); call.respond(gagal("Database toko tidak ditemukan")); return
            }

            // Every ticket is loaded and the period test runs in memory on the raw dari and sampai
            // strings.
            val tickets = tenantDb.serviceTicketDao().selectAll()
                .filter { dalamPeriodeServis(it.tglMasuk, dari, sampai) }

            val items = tickets.flatMap { tenantDb.ticketItemDao().selectByTicket(it.noTicket) }
                .filter { it.tipeItem == "KOMPONEN" }

            // Group key falls back in order: namaItem null with kodeBarang "K1" gives "K1", both
            // null give "-"; same-named parts with different codes merge, and Kode shows the first
            // item's code.
            val grouped = items.groupBy { (it.namaItem ?: it.kodeBarang ?: "-") }

            // Urut per komponen dengan subtotal terbesar lebih dulu
            val rows = grouped.entries
                .sortedByDescending { entry -> entry.value.sumOf { it.subTotal } }
                .map { (nama, list) ->
                    listOf(nama, list.firstOrNull()?.kodeBarang ?: "", list.sumOf { it.qty }.fmtRep(), list.sumOf { it.subTotal }.fmtRep())
                }

            // The footer sums all kept items, so it equals the row totals; an empty period gives
            // no rows.
            call.respond(
                BoRepData(
                    true,
                    "",
                    "LAPORAN SPARE PART TERPAKAI",
                    "Periode: $dari s/d $sampai",
                    listOf("Nama Part", "Kode", "Qty", "Subtotal"),
                    rows = rows,
                    footers = listOf("TOTAL", "", items.sumOf { it.qty }.fmtRep(), items.sumOf { it.subTotal }.fmtRep())
                )
            )
        }
    }
}
