/*
 * Builds a back-office margin report for one store from its sale heads and details over a date
 * range, narrowed by optional customer, user, type, location and item filters. Matching detail
 * rows are grouped by item code into rows sorted by profit and sent with a summary. Every failure
 * returns the same response type with success false.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Laporan margin per barang untuk periode dan filter dari query parameter. */
suspend fun RoutingContext.boLaporanMargin(registryService: RegistryService) {
    val email = call.request.queryParameters["email"]?.trim().orEmpty()
    val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
    val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()

    // Values were trimmed and null became empty, so blank means missing.
    if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
        call.respond(HttpStatusCode.BadRequest, BoLaporanMarginResponse(false, "email, dari, dan sampai wajib diisi", "", "", null, emptyList()))
        return
    }

    val tenantDb = registryService.getTenantDb(email) ?: run {
        call.respond(HttpStatusCode.NotFound, BoLaporanMarginResponse(false, "Database toko tidak ditemukan", "", "", null, emptyList()))
        return
    }

    val dariLengkap = awalHari(dari)
    val sampaiLengkap = akhirHari(sampai)
    val customer = call.request.queryParameters["customer"]?.trim().orEmpty()
    val user = call.request.queryParameters["user"]?.trim().orEmpty()
    val jenis = call.request.queryParameters["jenis"]?.trim().orEmpty()
    val lokasi = call.request.queryParameters["lokasi"]?.trim().orEmpty()
    val barang = call.request.queryParameters["barang"]?.trim().orEmpty()

    val dao = tenantDb.jualDao()
    // Filters are applied in memory after loading the whole period.
    val heads = dao.selectHeadsByPeriod(dariLengkap, sampaiLengkap)
        .filter { it.isDeleted == 0 }
        .filter { h ->
            (customer.isBlank() || h.customer == customer) &&
            (user.isBlank() || (h.userId ?: "") == user)
        }
    // Details are kept only when their head passed the deleted and customer/user filters.
    val headSet = heads.map { it.noTrx }.toSet()
    val details = dao.selectDetailsByPeriod(dariLengkap, sampaiLengkap)
        .filter { d ->
            headSet.contains(d.noTrx) &&
            (jenis.isBlank() || (d.jenis ?: "") == jenis) &&
            (lokasi.isBlank() || (d.lokasi ?: "") == lokasi) &&
            (barang.isBlank() || (d.kodeBarang ?: "") == barang)
        }
    // With an item-level filter, heads with no matching detail are dropped so the summary counts
    // only contributing transactions.
    val headsAktif = if (jenis.isNotBlank() || lokasi.isNotBlank() || barang.isNotBlank()) {
        val noTrxAda = details.map { it.noTrx }.toSet()
        heads.filter { noTrxAda.contains(it.noTrx) }
    } else heads

    // The limit counts filtered detail rows, after the whole period is already loaded.
    if (details.size > 50000) {
        call.respond(HttpStatusCode.BadRequest, BoLaporanMarginResponse(false, "Periode terlalu lebar (${details.size} baris). Persempit rentang tanggal.", dariLengkap, sampaiLengkap, null, emptyList()))
        return
    }

    // Null item codes share one group; name, type and unit come from the first row, with satuan2
    // preferred when not blank.
    val rows = details.groupBy { it.kodeBarang ?: "" }.map { (kode, baris) ->
        val contoh = baris.first()
        val disc = baris.sumOf { n(it.subDiscount) }
        val subTotalNet = baris.sumOf { n(it.subTotal) }
        // The detail subtotal is net, so the discount is added back: net 90 with discount 10 gives
        // 100.
        val subTotal = subTotalNet + disc
        val hpp = baris.sumOf { n(it.subHpp) }
        // This is net minus HPP: gross 100, discount 10 and HPP 60 give laba 30 and a 30.0 margin,
        // while a gross of zero or less gives margin 0.
        val laba = subTotal - disc - hpp
        BoMarginRow(
            kode,
            contoh.namaBarang ?: "",
            contoh.jenis ?: "",
            contoh.satuan2?.takeIf { it.isNotBlank() } ?: contoh.satuan ?: "",
            baris.sumOf { n(it.qty) },
            subTotal,
            disc,
            hpp,
            laba,
            if (subTotal > 0) (laba / subTotal) * 100.0 else 0.0,
            baris.map { it.noTrx }.distinct().size
        )
    }.sortedWith(compareByDescending<BoMarginRow> { it.laba }.thenBy { it.kodeBarang })

    // Rows are ordered by laba descending, then item code.
    call.respond(BoLaporanMarginResponse(true, "", dariLengkap, sampaiLengkap, hitungRingkasan(headsAktif, details), rows))
}
