/*
 * Clears one product's special PPOB price for a store from the back office. It finds the store
 * database by email, checks the product code, writes a null price into the settings, then
 * reapplies the settings to the price list.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.ppob.simpanHargaKhususPpob
import snr.keikopos.shared.ppob.terapkanHargaKhususDariSettingPpob

// Removes a product's special PPOB price so it falls back to the category margin.
internal class BoPpobMasterRoutesInstallBoPpobMasterRoutesClosure1x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val req = call.receive<BoPpobHapusForm>()
            // The email is trimmed before the lookup, and a null result answers 404 before any
            // other check runs.
            val db = tenant(registryService, req.email.trim())
            if (db == null) {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }

            val kode = req.kode.trim()
            if (kode.isEmpty()) {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Kode produk wajib diisi"))
                return
            }

            // A null price is what requests removal here.
            simpanHargaKhususPpob(db.settingTokoDao(), kode, null, "bo")
            // Must run after the settings write so that the price list is rebuilt from the updated
            // settings.
            terapkanHargaKhususDariSettingPpob(db.moPulPriceListDao(), db.settingTokoDao())

            call.respond(BoAksiResponse(true, "Harga khusus '$kode' dihapus - kembali ke margin kategori"))
        }
    }
}
