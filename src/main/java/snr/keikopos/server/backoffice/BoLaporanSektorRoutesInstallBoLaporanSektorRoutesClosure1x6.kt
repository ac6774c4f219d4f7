/*
 * Builds a service-per-device report for one tenant. It requires the email, dari and sampai query
 * parameters, then opens that tenant's database through RegistryService. It keeps the tickets
 * whose tglMasuk passes dalamPeriodeServis and sorts them by device display name. It responds with
 * BoRepData holding six-column string rows and a footer that totals totalBiaya.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// ── Laporan Service per Device (Sektor) ──────────────────────────────────────
class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email  = call.request.queryParameters["email"]?.trim() ?: ""
            val dari   = call.request.queryParameters["dari"]?.trim() ?: ""
            val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
            if (email.isBlank() || dari.isBlank() || sampai.isBlank())
                return call.respond(HttpStatusCode.BadRequest, gagal("email, dari, dan sampai wajib diisi"))
            val db = registryService.getTenantDb(email)
                ?: return call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan"))

            val tiket   = db.serviceTicketDao().selectAll()
            // A failure while reading devices is swallowed so the report still renders, and every
            // device name then falls back to "-".
            val devices = try { db.deviceCustomerDao().selectAll() } catch (_: Exception) { emptyList() }
            // devId -> "Merek Model"
            val devMap  = devices.associate {
                // The name falls back from merek plus model, to serialNumber, to the device id;
                // for example, merek null and model "X1" gives "X1".
                val name = ((it.merek ?: "") + " " + (it.model ?: "")).trim().ifBlank { (it.serialNumber ?: "").ifBlank { it.id } }
                it.id to name
            }

            val filtered = tiket.filter { dalamPeriodeServis(it.tglMasuk, dari, sampai) }
            // Tickets whose deviceId has no device sort under an empty key, so they come first.
            val rows = filtered.sortedBy { devMap[it.deviceId] ?: "" }.map { t ->
                listOf(
                    devMap[t.deviceId] ?: "-",
                    t.noTicket, t.status, t.tglMasuk ?: "-", t.teknisi ?: "-", fmtRep(t.totalBiaya)
                )
            }
            val kolom = listOf("Device", "No. Tiket", "Status", "Tgl Masuk", "Teknisi", "Total")
            // The footer sums the raw totalBiaya of the filtered tickets rather than the formatted
            // row strings.
            val total = listOf("TOTAL", "", "", "", "", fmtRep(filtered.sumOf { it.totalBiaya }))
            call.respond(BoRepData(
                success  = true,
                "",
                title    = "LAPORAN SERVICE PER DEVICE",
                subtitle  = "Periode: $dari s/d $sampai",
                headers     = kolom,
                rows     = rows,
                footers    = total
            ))
        }
    }
}
