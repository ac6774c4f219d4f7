/*
 * Handles a back-office request that sets one store's special price for a PPOB product. Checks run
 * in order: store database, product code, price kind, then value. Each failed check answers with a
 * false BoAksiResponse and returns early. Only a request that passes every check is saved, and the
 * save comes before prices are reapplied so the new setting is included.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.ppob.HargaKhususProdukPpob
import snr.keikopos.shared.ppob.JenisHargaKhususPpob
import snr.keikopos.shared.ppob.simpanHargaKhususPpob
import snr.keikopos.shared.ppob.terapkanHargaKhususDariSettingPpob

/**
 * Handler BO untuk menyimpan harga khusus toko pada produk PPOB tertentu
 * (TETAP / RUPIAH / PERSEN), lalu menerapkan ulang harga khusus dari
 * `SettingToko` ke `MoPulPriceList`.
 */
internal class BoPpobMasterRoutesInstallBoPpobMasterRoutesClosure1x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val req = call.receive<BoPpobForm>()

        // A null result means no store database matches the trimmed email, so the request ends
        // with 404.
        val database = registryService.installBoPpobMasterRoutesTenant(req.email.trim())
        if (database == null) {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }

        val kode = req.kode.trim()
        if (kode.isEmpty()) {
            call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Kode produk wajib diisi"))
            return
        }

        // Produk wajib ada di katalog MoPul lokal.
        val katalog = database.moPulPriceListDao().selectAllList()
        // The whole catalog is loaded and the trimmed code must equal an entry exactly, so
        // matching is case-sensitive.
        if (katalog.none { it.kode == kode }) {
            call.respond(
                HttpStatusCode.NotFound,
                BoAksiResponse(false, "Produk '$kode' tidak ada di katalog PPOB (datang dari Server Pulsa)")
            )
            return
        }

        // Aliases match case-insensitively after trimming, so " rp " becomes RUPIAH; any other
        // text ends the request with 400.
        val jenis: JenisHargaKhususPpob = when (req.jenis.trim().uppercase()) {
            "TETAP", "T", "FIX", "FIXED" -> JenisHargaKhususPpob.TETAP
            "RUPIAH", "R", "RP", "J"     -> JenisHargaKhususPpob.RUPIAH
            "PERSEN", "P", "%"           -> JenisHargaKhususPpob.PERSEN
            else -> {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Jenis harga harus TETAP, RUPIAH, atau PERSEN"))
                return
            }
        }

        if (req.nilai < 0) {
            call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Nilai harga tidak boleh negatif"))
            return
        }
        // Zero is accepted for RUPIAH and PERSEN (nilai 0 with jenis "P" passes), but a fixed
        // price must be above zero.
        if (jenis == JenisHargaKhususPpob.TETAP && req.nilai <= 0) {
            call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Harga tetap harus lebih besar dari 0"))
            return
        }

        simpanHargaKhususPpob(
            settingTokoDao = database.settingTokoDao(),
            kodeProduk = kode,
            harga = HargaKhususProdukPpob(kode, jenis, req.nilai),
            updatedBy = "bo",
        )

        terapkanHargaKhususDariSettingPpob(
            moPulPriceListDao = database.moPulPriceListDao(),
            settingTokoDao = database.settingTokoDao(),
        )

        // With no status given, Ktor answers 200 OK.
        call.respond(
            BoAksiResponse(true, "Harga produk '$kode' tersimpan")
        )
    }
}
