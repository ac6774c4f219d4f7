/*
 * Returns label data for every unit of one product code whose isDeleted is 0. It resolves the shop
 * database from the email query parameter, reads the product row and its units, and merges each
 * unit with that product.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Mengembalikan data label semua unit barang yang belum dihapus. */
internal class BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure1x10(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val emailFilter = call.request.queryParameters["email"]?.trim().orEmpty()
            val kodeBarang = call.request.queryParameters["kode"]?.trim().orEmpty()
            // The return leaves invoke right after the 404 reply, so no database query runs.
            val db = tenant(registryService, emailFilter) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            // The product row may be null; units lacking their own nama or harga then get null
            // there.
            val barang = db.barangDao().selectByKodeTermasukTerhapus(kodeBarang)
            // Example: three units, one with isDeleted 1, yield two labels.
            val unit = db.barangUnitDao().selectByBarang(kodeBarang)
                .filter { it.isDeleted == 0 }
            // A unit's own values win; with unit harga null and product harga 5000, the label
            // shows 5000.
            val mapData = unit.map {
                BoUnitLabel(
                    barcode = it.barcode,
                    nama = it.nama ?: barang?.nama,
                    kode = kodeBarang,
                    harga = it.harga ?: barang?.harga,
                    kodeProduksi = it.kodeProduksi,
                    lokasi = it.lokasi
                )
            }
            // Parameter pertama memakai nilai default
            call.respond(BoUnitLabelResponse(items = mapData))
        }
    }
}
