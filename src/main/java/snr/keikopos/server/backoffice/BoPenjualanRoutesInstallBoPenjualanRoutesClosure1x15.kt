/*
 * Answers a sales-order detail request by finding the tenant database from the caller's email,
 * loading the order head, its detail lines and its customer, then totalling weight per item code
 * and collecting stock shortfall warnings. Each failed lookup returns early with an error
 * response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel
import snr.keikopos.server.RegistryService

/**
 * Route handler as a callable object that keeps the registry and passes each call to
 * respondSoDetail.
 */
internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x15(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) = context.respondSoDetail(registryService)
}

private suspend fun RoutingContext.respondSoDetail(registry: RegistryService) {
    val email = emailDariCall()
    if (email.isBlank()) return respondGagal("email wajib diisi")
    val db = tenant(registry, email)
        ?: return call.respond(HttpStatusCode.NotFound, BoPenjualanAksiResponse(false, "Database toko tidak ditemukan"))
    // A missing noOrder becomes an empty string, so the lookup simply fails with 404.
    val noOrder = call.parameters["noOrder"] ?: ""
    val head = db.jualOrderHeadDao().selectByNoOrder(noOrder)
        ?: return respondGagal("SO tidak ditemukan: $noOrder", HttpStatusCode.NotFound)
    val details = db.jualOrderDetailDao().selectByOrder(noOrder)
    val customer = pelangganRef(head.customer?.let { db.customerDao().selectByKode(it) })

    val beratPerKode = mutableMapOf<String, Double>()
    val stokWarnings = mutableListOf<String>()
    for (d in details) {
        val kode = d.kodeBarang ?: continue
        val barang = db.barangDao().selectByKode(kode)
        // A missing item or unit weight counts as 0; weight 0.5 times qty 4 gives 2.0.
        val berat = (barang?.beratSatuan ?: 0.0) * nBo(d.qty)
        // Lines sharing a code add up: 2.0 plus 1.0 gives 3.0.
        beratPerKode[kode] = (beratPerKode[kode] ?: 0.0) + berat
        // Stock at "TK" first, then the order's own location
        val stok = db.stockDao().selectByKodeDanLokasi(kode, "TK")?.stok
            ?: db.stockDao().selectByKodeDanLokasi(kode, head.lokasi ?: "TK")?.stok
            ?: 0.0
        // Warns only when qty strictly exceeds stock, so with no stock row any positive qty warns.
        if (nBo(d.qty) > stok) {
            stokWarnings += "${barang?.nama ?: kode}: butuh ${nBo(d.qty)}, stok $stok"
        }
    }

    call.respond(
        BoPenjualanSoDetailResponse(
            head = head.toModel(),
            details = details.map { it.toModel() },
            customer = customer,
            beratPerKode = beratPerKode,
            stokWarnings = stokWarnings,
        )
    )
}
