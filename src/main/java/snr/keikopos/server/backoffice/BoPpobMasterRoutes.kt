package snr.keikopos.server.backoffice

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.ppob.bacaSemuaHargaKhususPpob
import snr.keikopos.shared.ppob.hitungHargaProdukPpob
import snr.keikopos.shared.ppob.upsellKategoriDariSetting

/**
 * Master PPOB untuk Backoffice: baca katalog + harga khusus + hitung harga jual
 * per item, simpan dan hapus lewat rute /ppob/save dan /ppob/hapus.
 *
 * Multi-tenant: baca/tulis ke DB tenant sesuai email.
 */

fun Route.installBoPpobMasterRoutes(registryService: RegistryService) {
    route("/api/bo/master") {

        get("/ppob", BoPpobMasterRoutesInstallBoPpobMasterRoutesClosure1x1(registryService))

        post("/ppob/save", BoPpobMasterRoutesInstallBoPpobMasterRoutesClosure1x2(registryService))

        post("/ppob/hapus", BoPpobMasterRoutesInstallBoPpobMasterRoutesClosure1x3(registryService))
    }
}

/** Hasil: (offset, limit) dari query "page" (min 1) dan "pageSize" (1..200, default 50). */
internal fun paramPagingPpob(call: io.ktor.server.application.ApplicationCall): Pair<Long, Long> {
    // A missing, non-numeric or zero/negative page falls back to page 1, so the offset is never
    // negative.
    val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val ps = (call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
    // Page 3 with pageSize 50 gives offset 100 and limit 50. Multiplying as Long keeps a very
    // large page number from overflowing Int.
    return (page - 1).toLong() * ps to ps.toLong()
}

/** Satu halaman katalog PPOB (difilter `q` bila tidak kosong) beserta harga jual dan margin per item. */
internal suspend fun barisUntuk(
    db: snr.keikopos.db.KeikoDatabase,
    awal: Long,
    batas: Long,
    q: String
): List<BoPpobBaris> {
    val dao = db.moPulPriceListDao()
    val sTokoDao = db.settingTokoDao()
    val preset = bacaSemuaHargaKhususPpob(sTokoDao)
    val upsell = upsellKategoriDariSetting(sTokoDao)
    // Without a filter, only the page is read from the price list; with a filter, the match is
    // done by the DAO. Both calls take the limit before the offset, the reverse of what
    // paramPagingPpob returns.
    val grup = if (q.isEmpty()) dao.selectPaged(batas, awal) else dao.selectFilteredPaged(q, batas, awal)
    return grup.map { k ->
        val hk = preset[k.kode]
        // When an item has no special price, hk is null. The selling price is then computed from
        // hpp, type and the upsell setting alone.
        val jual = hitungHargaProdukPpob(k.hpp, hk, k.tipe, upsell.first, upsell.second)
        BoPpobBaris(
            kode = k.kode, operator = k.operator, nama = k.nama, nominal = k.nominal,
            tipe = k.tipe, hpp = k.hpp, hargaJual = jual, margin = jual - k.hpp,
            jenis = hk?.jenis?.name, nilai = hk?.nilai
        )
    }
}
