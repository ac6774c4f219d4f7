/*
 * Serves a store's PPOB product catalogue over Ktor, choosing the tenant database by the email
 * query parameter. The jenis, tipe and q query parameters pick the postpaid or prepaid list and
 * filter it. Prepaid items get a selling price computed from cost, the per-code special price and
 * the upsell settings. Postpaid items carry zero prices. Every response, including the error ones,
 * has the same catalogue shape.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.ppob.bacaSemuaHargaKhususPpob
import snr.keikopos.shared.ppob.hitungHargaProdukPpob
import snr.keikopos.shared.ppob.upsellKategoriDariSetting

/**
 * Holds the registry service and runs once per request as a suspend routing handler.
 */
class BoPpobKasirRoutesInstallBoPpobKasirRoutesClosure1x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(ctx: RoutingContext) {
        val email = ctx.call.request.queryParameters["email"].orEmpty().trim()
        // A blank or missing email gives 400 with an empty catalogue, so clients can always parse
        // the body.
        if (email.isBlank()) {
            ctx.call.response.status(HttpStatusCode.BadRequest)
            ctx.call.respond(BoPpobKasirKatalog(emptyList()))
            return
        }
        val db = tenant(registryService, email)
        // An email with no tenant gives 404 with the same empty shape.
        if (db == null) {
            ctx.call.response.status(HttpStatusCode.NotFound)
            ctx.call.respond(BoPpobKasirKatalog(emptyList()))
            return
        }
        // Any value other than "pascabayar" or "pasca", unknown words included, falls through to
        // the prepaid list.
        val jenis = (ctx.call.request.queryParameters["jenis"] ?: "prabayar").trim().lowercase()
        val tipeF = (ctx.call.request.queryParameters["tipe"] ?: "").trim()
        val q = (ctx.call.request.queryParameters["q"] ?: "").trim()

        // Special prices and upsell settings are read for every catalogue type
        val settingDao = db.settingTokoDao()
        val hargaKhusus = bacaSemuaHargaKhususPpob(settingDao)
        val (upsells, upsellLainnya) = upsellKategoriDariSetting(settingDao)

        val items = when {
            jenis == "pascabayar" || jenis == "pasca" -> {
                // Postpaid rows get no nominal, zero cost and price, and a true final flag. The
                // special prices and upsells read above go unused here.
                db.mopulPricelistPostpaidDao().selectAllList()
                    .filter { tipeF.isBlank() || (it.type ?: "").equals(tipeF, true) }
                    .filter {
                        // The search matches name, code or type, ignoring case. The 200-item cap
                        // applies after filtering, so the DAO's row order decides which matches
                        // appear.
                        q.isBlank() ||
                            (it.nama ?: "").contains(q, true) ||
                            it.code.contains(q, true) ||
                            (it.type ?: "").contains(q, true)
                    }
                    .take(200)
                    .map { p ->
                        BoPpobKasirProduk(
                            p.code,
                            p.type,
                            p.nama ?: p.code,
                            null,
                            p.type,
                            0.0,
                            0.0,
                            "AKTIF",
                            true,
                        )
                    }
            }
            else -> {
                val dao = db.moPulPriceListDao()
                dao.selectAllList()
                    .filter { tipeF.isBlank() || (it.tipe ?: "").equals(tipeF, true) }
                    .filter {
                        // Prepaid search also matches operator and nominal.
                        q.isBlank() ||
                            (it.nama ?: "").contains(q, true) ||
                            it.kode.contains(q, true) ||
                            (it.operator ?: "").contains(q, true) ||
                            (it.nominal ?: "").contains(q, true)
                    }
                    .take(200)
                    .map { p ->
                        val hk = hargaKhusus[p.kode]
                        // A null or blank name falls back to the operator, then the code. The
                        // special price may be null when the code has none.
                        BoPpobKasirProduk(
                            p.kode,
                            p.operator,
                            p.nama?.takeIf { it.isNotBlank() } ?: (p.operator ?: p.kode),
                            p.nominal,
                            p.tipe,
                            p.hpp,
                            hitungHargaProdukPpob(
                                p.hpp,
                                hk,
                                p.tipe,
                                upsells,
                                upsellLainnya,
                            ),
                            "AKTIF",
                            false,
                        )
                    }
            }
        }
        // A successful lookup responds with the default status.
        ctx.call.respond(BoPpobKasirKatalog(items))
    }
}
