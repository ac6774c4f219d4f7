/*
 * Serves a read-only request listing the item variants of one item code, read from the store
 * database that tenant resolves for the email query parameter. Each request runs invoke once:
 * resolve the database, answer 404 when none is found, otherwise map every variant row to
 * BoBarangVarianItem and respond with the list.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Endpoint master asset read-only: daftar varian barang untuk satu kode
 * barang, diambil dari database toko milik email pada query.
 */
internal class BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure1x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // A missing or blank parameter becomes an empty string instead of stopping the
            // request.
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val kode = call.parameters["kode"]?.trim().orEmpty()
            val database = tenant(registryService, email)
            if (database == null) {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                // Returning here keeps the handler from sending a second response on the same
                // call.
                return
            }
            // Fields are copied one to one, including isDeleted.
            val daftar = database.barangVarianDao().selectByBarang(kode).map {
                BoBarangVarianItem(
                    id = it.id,
                    kodeBarang = it.kodeBarang,
                    barcode = it.barcode,
                    atribut1 = it.atribut1,
                    nilai1 = it.nilai1,
                    atribut2 = it.atribut2,
                    nilai2 = it.nilai2,
                    atribut3 = it.atribut3,
                    nilai3 = it.nilai3,
                    stok = it.stok,
                    hpp = it.hpp,
                    harga = it.harga,
                    isDeleted = it.isDeleted
                )
            }
            call.respond(daftar)
        }
    }
}
