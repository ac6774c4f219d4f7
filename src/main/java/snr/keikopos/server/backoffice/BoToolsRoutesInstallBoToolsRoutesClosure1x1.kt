/*
 * Answers a back-office request for one store: it finds the tenant database from the trimmed email
 * query parameter, then returns its company record along with whichever web settings are stored
 * for the codes in KODE_SETTING_WEB.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Info perusahaan + daftar setting web per toko */
class BoToolsRoutesInstallBoToolsRoutesClosure1x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            // If no tenant database is found, the handler sets 404, sends a failure body and
            // returns before any DAO call.
            val db = tenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan")); return
            }

            val p = db.perusahaanDao().getPerusahaan()
            val kunciSettings = KODE_SETTING_WEB
            // mapNotNull drops codes with no stored row, so items follows KODE_SETTING_WEB order
            // but may be shorter; each code costs one query.
            val items = kunciSettings.mapNotNull { kode ->
                val s = db.settingTokoDao().selectByKode(kode)
                if (s != null) {
                    // Mask secret values
                    if (kode in KODE_SETTING_RAHASIA) {
                        // The value itself is sent as an empty string; the third argument only
                        // reports whether a non-blank value is stored.
                        BoSettingItem(s.kode, "", s.nilai.isNotBlank())
                    } else {
                        BoSettingItem(s.kode, s.nilai)
                    }
                } else null
            }

            // info stays null when there is no company row; a null pkp becomes 0 and a null ppnVal
            // becomes 0.0.
            val info = p?.let {
                BoPerusahaanInfo(
                    id = it.id, naPer = it.naPer, npwp = it.npwp,
                    alamat = it.alamat, tlp = it.tlp, promo = it.promo,
                    pkp = it.pkp ?: 0, ppnVal = it.ppnVal ?: 0.0
                )
            }

            call.respond(BoSettingResponse(perusahaan = info, items = items))
        }
    }
}
