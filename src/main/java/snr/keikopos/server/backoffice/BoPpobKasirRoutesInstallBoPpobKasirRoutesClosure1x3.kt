/*
 * Runs a POST-style reload in a fixed order of checks: email, tenant database, verified PPOB
 * credentials, and only then calls to the provider built from those credentials. Each failed check
 * answers with a BoAksiResponse and returns before anything is loaded, and any exception from
 * either catalog load becomes a single 502 reply.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.ppob.ServerPulsaPpobProvider
import snr.keikopos.shared.ppob.upsellKategoriDariSetting

/**
 * Muat ulang katalog PPOB toko dari penyedia: prabayar (dengan margin dan harga khusus toko) lalu
 * pascabayar. Katalog yang ada dibiarkan bila penyedia mengirim daftar kosong.
 */
internal class BoPpobKasirRoutesInstallBoPpobKasirRoutesClosure1x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // The email comes from the request through emailPbDariCall, and a blank value is
            // answered with 400.
            val email = emailPbDariCall(call)
            if (email.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Email toko wajib diisi"))
                return
            }
            // The `run` block answers 404 and its `return` leaves invoke, so `db` is non-null
            // below.
            val db = installBoPpobKasirRoutesTenant(registryService, email) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val kred = kredensial(db)
            // Unverified credentials stop here, so the provider is never contacted for a store
            // without active PPOB.
            if (!kred.terverifikasi) {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "PPOB belum aktif"))
                return
            }
            val provider = ServerPulsaPpobProvider(kred)
            val settingDao = db.settingTokoDao()
            try {
                // Upsell categories are read once from the store settings and go only to the
                // prabayar load.
                val (upsells, upsellLainnya) = upsellKategoriDariSetting(settingDao)
                // Prabayar runs before pascabayar, so an exception here means the pascabayar load
                // never runs.
                val pra = muatPrabayarDariPenyedia(provider, db, settingDao, upsells, upsellLainnya)
                val pasca = muatPascabayarDariPenyedia(provider, db, settingDao)
                // The moved-price count adds both loads, e.g. 3 prabayar keys and 2 pascabayar
                // keys are reported as 5.
                call.respond(
                    BoAksiResponse(
                        true,
                        "Pricelist dimuat: ${pra.jumlah} prabayar, ${pasca.jumlah} pascabayar; " +
                            "${pra.kunciDipindah + pasca.kunciDipindah} harga khusus dipindah ke kode baru",
                    ),
                )
            } catch (e: Exception) {
                // Any exception from either load becomes 502 with its message, or the default text
                // when the message is null.
                call.respond(HttpStatusCode.BadGateway, BoAksiResponse(false, e.message ?: "Gagal memuat pricelist"))
            }
        }
    }
}
