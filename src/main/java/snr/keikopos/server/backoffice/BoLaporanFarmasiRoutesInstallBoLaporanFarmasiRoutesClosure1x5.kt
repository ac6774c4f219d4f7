/*
 * Builds the expiring-soon batch report for the tenant found by email. Batches expiring within 90
 * days are joined to their non-deleted items and sent back as a table of eight columns.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import snr.keikopos.server.RegistryService

/** Route handler for the report of batches that expire within 90 days. */
internal class BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesClosure1x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email  = call.request.queryParameters["email"]?.trim() ?: ""
            val dari   = call.request.queryParameters["dari"]?.trim() ?: ""
            val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
            // A blank email gives 400 before any lookup, and an unknown email gives 404.
            if (email.isBlank()) { call.response.status(HttpStatusCode.BadRequest); call.respond(gagal("email wajib diisi")); return }
            val tenantDb = registryService.getTenantDb(email) ?: run { call.response.status(HttpStatusCode.NotFound); call.respond(gagal("Database toko tidak ditemukan")); return }
            val today   = LocalDate.now()
            val future90 = today.plusDays(90)
            // The window is always today to today plus 90 days, passed as ISO date strings, so
            // dari and sampai only fill the subtitle.
            val items   = tenantDb.batchStockDao().selectExpiringSoon(today.toString(), future90.toString())
            // Deleted items are excluded, so their batches show an empty name.
            val barangMap = tenantDb.barangDao().selectAllVBarang().filter{it.isDeleted==0}.associateBy{it.kode}
            val rows = items.map { b ->
                val barang = barangMap[b.kodeBarang]
                // An unparsable or missing expiry date counts as 0 days left
                val sisaHari = try { java.time.LocalDate.parse(b.tglExpired).toEpochDay() - today.toEpochDay() } catch(_:Exception){0L}
                // For example, 20 days left gives MERAH and 45 gives KUNING; zero or negative also
                // gives MERAH.
                val warna = when { sisaHari <= 30 -> "MERAH"; sisaHari <= 90 -> "KUNING"; else -> "NORMAL" }
                // Value is stock times hpp, and the cells follow the header order.
                listOf(b.kodeBarang, barang?.nama ?: "", b.noBatch, b.tglExpired ?: "-", "$sisaHari hari", b.stok.fmtRep(), (b.stok*b.hpp).fmtRep(), warna)
            }
            call.respond(BoRepData(true, "", title="EXPIRING SOON (90 hari)", subtitle="Periode: $dari s/d $sampai", headers=listOf("Kode","Nama","Batch","Kadaluarsa","Sisa Hari","Stok","Nilai","Status"), rows=rows))
        }
    }
}
