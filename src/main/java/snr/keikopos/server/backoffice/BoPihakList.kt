/*
 * Returns one page of a store's customers for the back office. The store database comes from the
 * email parameter, and a missing one ends the request with 404. A filtered page and its total
 * count come from the customer DAO, and each row's stored balance is replaced by its effective
 * balance where one exists.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.bacaSaldoPelangganUntuk
import snr.keikopos.server.RegistryService

/**
 * Daftar pelanggan. Identitas/tier/poin diambil dari entri.
 * Saldo diambil dari saldo efektif ([bacaSaldoPelangganUntuk]).
 * Cadangan: `Customer.saldo` bila kode pelanggan tidak ada di saldo efektif.
 */
internal suspend fun RoutingContext.respondBoPihakList(registryService: RegistryService) {
    val email = call.request.queryParameters["email"]?.trim().orEmpty()
    val q = call.request.queryParameters["q"]?.trim().orEmpty()
    // Only the exact values "1" or "true" include deleted customers; "TRUE" or "yes" do not.
    val termasukTerhapus = call.request.queryParameters["termasukTerhapus"] in setOf("1", "true")
    val db = tenant(registryService, email)
    if (db == null) {
        call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
        return
    }

    // Pagination sisi server.
    val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    // Missing or non-numeric values fall back to the defaults, and out-of-range values are
    // clamped: pageSize=5 becomes 10, 500 becomes 200, and page=0 becomes 1.
    val pageSize = (call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50).coerceIn(10, 200)
    val semuaInt = if (termasukTerhapus) 1 else 0

    // The offset is computed as a Long so a large page number cannot overflow Int; page 3 with
    // pageSize 50 skips 100 rows.
    val pelanggan = db.customerDao().selectPagedFiltered(
        q = q, termasukTerhapus = semuaInt, limit = pageSize, offset = (page - 1).toLong() * pageSize
    )
    // The count uses the same filter without the limit, so the total covers every page.
    val total = db.customerDao().hitungPagedFiltered(q = q, termasukTerhapus = semuaInt).toLong()

    // Balances are looked up only for the codes on this page.
    val saldoView = bacaSaldoPelangganUntuk(db, pelanggan.map { it.kode })
    val item = pelanggan.map {
        val saldo = saldoView[it.kode] ?: it.saldo  // pakai saldo efektif; cadangan snapshot
        BoPihakItem(id = it.id, kode = it.kode, nama = it.nama, tlp = it.telepon,
            alamat = it.alamat, saldo = saldo, saldoAwal = it.saldoAwal, region = it.region,
            emailKontak = it.email, npwp = it.npwp, tipeHarga = it.tipeHarga, nonPoint = it.nonPoint,
            limitPiutang = it.limitPiutang, point = it.point, pointKonversi = it.pointKonversi,
            pointExpired = it.pointExpired, isDeleted = it.isDeleted)
    }
    // The response echoes the clamped page and pageSize, not the raw query values.
    call.respond(BoPihakListResponse(total = total, page = page, pageSize = pageSize, items = item))
}
