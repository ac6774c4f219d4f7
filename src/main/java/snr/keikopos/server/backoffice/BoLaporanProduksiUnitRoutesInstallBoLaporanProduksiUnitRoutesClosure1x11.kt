/*
 * Builds a bill-of-materials report for one tenant, grouped by finished product. It finds the
 * tenant database from the email query parameter and reads every non-deleted BOM row. It can keep
 * only one product code, then sorts by product and process order. Each product becomes a
 * BoRepGroup with material rows priced from barangMapHidup.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x11(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val barangFilter = call.request.queryParameters["barang"]?.trim() ?: ""
            // A blank or absent email gives 400 and stops. A missing tenant database gives 404 on
            // the next line.
            if (email.isBlank()) { call.response.status(HttpStatusCode.BadRequest); call.respond(gagal("email wajib diisi")); return }
            val db = registryService.getTenantDb(email) ?: run { call.response.status(HttpStatusCode.NotFound); call.respond(gagal("Database toko tidak ditemukan")); return }

            val dao = db.billOfMaterialsDao()
            // Sorting here keeps each group's rows in process order, because the later per-product
            // filter keeps list order.
            val all = dao.selectAllList().filter { it.isDeleted == 0 }
                .filter { barangFilter.isEmpty() || it.produkJadi == barangFilter }
                .sortedWith(compareBy({ it.produkJadi }, { it.urutanProses }))
            val bMap = barangMapHidup(db)

            val groups = mutableListOf<BoRepGroup>()
            // distinct keeps first-seen order, so groups come out in ascending product code.
            val produkUnik = all.map { it.produkJadi }.distinct()
            for (produk in produkUnik) {
                val items = all.filter { it.produkJadi == produk }
                val namaProd = bMap[produk]?.nama ?: produk
                val rows = items.map { b ->
                    val namaMat = bMap[b.kodeBahan]?.nama ?: b.kodeBahan
                    // A material missing from the map falls back to its code as the name and 0.0
                    // HPP.
                    val hppMat = bMap[b.kodeBahan]?.hpp ?: 0.0
                    listOf(b.kodeBahan, namaMat, fmtRep(b.qty), b.satuan ?: "", fmtRep(hppMat))
                }
                // The type label comes from the group's first row and defaults to PRODUKSI.
                groups.add(BoRepGroup(headData = listOf("Produk: $namaProd (${items.firstOrNull()?.tipeBom ?: "PRODUKSI"})"),
                    detailHeaders = listOf("Kode", "Nama Bahan", "Qty", "Sat", "HPP"), detailRows = rows))
            }
            call.respond(BoRepData(
                true, "", "DAFTAR BOM", "", groups = groups
            ))
        }
    }
}
