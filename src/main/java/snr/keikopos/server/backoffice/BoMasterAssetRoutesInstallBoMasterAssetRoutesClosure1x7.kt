/*
 * Handles one request: it reads the e-mail and the item code, resolves that store's database
 * through tenant, then answers either with a not-found failure body or with the item's filtered
 * and sorted units.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Lists the non-deleted units of one item (path parameter "kode") from the store database of the given e-mail. */
internal class BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure1x7(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing parameter becomes an empty string, not null, so the lookup and query still
            // run with an empty value.
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val kode = call.parameters["kode"]?.trim().orEmpty()
            val db = tenant(registryService, email) ?: run {
                // The return leaves invoke, so no second response is attempted after the 404
                // failure body.
                call.response.status(HttpStatusCode.NotFound); call.respond(BoAksiResponse(false, "Database toko tidak ditemukan")); return
            }
            // Only rows with isDeleted equal to 0 are kept, and the separate comparator class
            // decides their order.
            val daftar = db.barangUnitDao().selectByBarang(kode)
                .filter { it.isDeleted == 0 }
                .sortedWith(BoMasterAssetRoutesInstallBoMasterAssetRoutesInvokeSuspendInlinedSortedByClosure1x7x1())
                .map {
                    // Fields are copied one to one, so isDeleted is always 0 in the output.
                    BoBarangUnitItem(
                        id = it.id,
                        kodeBarang = it.kodeBarang,
                        barcode = it.barcode,
                        nama = it.nama,
                        stok = it.stok,
                        hpp = it.hpp,
                        harga = it.harga,
                        lokasi = it.lokasi,
                        status = it.status,
                        kodeProduksi = it.kodeProduksi,
                        noDo = it.noDo,
                        supplierKode = it.supplierKode,
                        namaSupplier = it.namaSupplier,
                        warna = it.warna,
                        kondisi = it.kondisi,
                        garansi = it.garansi,
                        tanggalBeli = it.tanggalBeli,
                        isDeleted = it.isDeleted
                    )
                }
            // An item with no remaining units gets an empty list with the default status.
            call.respond(daftar)
        }
    }
}
