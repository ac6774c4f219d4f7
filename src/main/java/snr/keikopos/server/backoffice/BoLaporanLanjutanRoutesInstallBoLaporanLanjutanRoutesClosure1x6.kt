/*
 * Builds a per-item stock and value report for one store, chosen by the email query parameter. It
 * reads every item row from that store's database, filters them, and merges rows by kode unless
 * one location is requested. It then sorts and pages the rows and responds with a summary plus the
 * page. The class is itself the route handler, so each call parses its own parameters and shares
 * only the registry service.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Sisi server modul "Laporan Lanjutan → Stok·Nilai (per barang)".
 * Agregasi per barang (kode) sbg SATU baris bila tanpa filter lokasi.
 * Dasar = `v_barang` di DB toko.
 */
class BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesClosure1x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    /**
     * Both early exits respond with success false, no summary and no rows.
     */
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            if (email.isBlank()) {
                return call.respond(HttpStatusCode.BadRequest, BoLanjutanStokResponse(false, "email wajib diisi", null, null, emptyList()))
            }
            val tenantDb = registryService.getTenantDb(email)
                ?: return call.respond(HttpStatusCode.NotFound, BoLanjutanStokResponse(false, "Database toko tidak ditemukan", null, null, emptyList()))

            val q        = call.request.queryParameters["search"]?.trim().orEmpty()
            val lokasi   = call.request.queryParameters["lokasi"]?.trim().orEmpty()   // "" = global agregat
            val jenis    = call.request.queryParameters["jenis"]?.trim().orEmpty()
            val barang   = call.request.queryParameters["barang"]?.trim().orEmpty()   // filter 1 barang
            // Splits the search on whitespace and keeps at most four words; an empty search yields
            // no words, so the later all() check passes every item.
            val kata     = q.split(Regex("\\s+")).map { it.trim() }.filter { it.isNotEmpty() }.take(4)  // multi keyword (AND)
            // Only kode, stok or nilai are accepted; anything else, including a missing value,
            // sorts by nilai.
            val urut     = when (call.request.queryParameters["sort"]?.trim()?.lowercase()) {
                "kode", "stok", "nilai" -> call.request.queryParameters["sort"]!!.trim().lowercase()
                else -> "nilai"
            }
            // Any value other than asc, including none, sorts descending.
            val arah     = if (call.request.queryParameters["arah"]?.trim()?.lowercase() == "asc") 1 else -1
            val page     = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            // A limit of 0 returns all rows with a null paginasi; values above 500 are cut to 500.
            val limit    = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 50).coerceIn(0, 500)

            val barangDao = tenantDb.barangDao()
            // Keeps rows that are not deleted and whose status is not 0, with a null status
            // counting as active, then applies every non-blank filter together.
            val vBarang = barangDao.selectAllVBarang()
                .filter { it.isDeleted == 0 && (it.status ?: 1) != 0 }
                .filter { b ->
                    (jenis.isBlank() || (b.jenis ?: "") == jenis) &&
                    (barang.isBlank() || b.kode == barang) &&
                    (lokasi.isBlank() || (b.lokasi ?: "") == lokasi) &&
                    kata.all { w -> b.kode.contains(w, true) || (b.nama ?: "").contains(w, true) }   // AND antar-kata, 1 kata = biasa
                }

            // Agregasi per barang (kode): global = jumlah semua lokasi; per lokasi = stok di lokasi itu.
            val allRows: List<BoStokNilaiRow> = if (lokasi.isNotBlank()) {
                vBarang.map { u ->
                    val hpp = u.lastHpp ?: u.hpp ?: 0.0
                    val stok = u.stok ?: 0.0
                    BoStokNilaiRow(u.kode, u.nama ?: "", u.jenis ?: "", u.satuan ?: "", hpp, u.harga ?: 0.0, stok, stok * hpp)
                }
            } else {
                // Name, type, unit, price and cost come from the group's first row, and stock is
                // summed, e.g. stocks 3 and -1 give 2.
                vBarang.groupBy { it.kode }.map { (kode, grp) ->
                    val u = grp.first()
                    val hpp = u.lastHpp ?: u.hpp ?: 0.0
                    val stok = grp.sumOf { it.stok ?: 0.0 }
                    BoStokNilaiRow(kode, u.nama ?: "", u.jenis ?: "", u.satuan ?: "", hpp, u.harga ?: 0.0, stok, stok * hpp)
                }
            }

            // Counted before zero rows are dropped, so zero and negative stock both count as out
            // of stock.
            val jumlahHabis = allRows.count { it.stok <= 0.0 }
            val nonZero = allRows.filter { it.stok != 0.0 }     // negatif TETAP ditampilkan; nol disembunyikan

            val cmp: Comparator<BoStokNilaiRow> = when (urut) {
                "stok" -> compareBy { it.stok }
                "kode" -> compareBy { it.kode }
                else   -> compareBy { it.nilai }
            }
            // The kode tie-break stays ascending in both directions.
            val terurut = if (arah == 1) nonZero.sortedWith(cmp.thenBy { it.kode }) else nonZero.sortedWith(cmp.reversed().thenBy { it.kode })

            val totalNilai = terurut.sumOf { it.nilai }
            val total = terurut.size.toLong()
            // Example: with 101 rows and a limit of 50, page 3 drops 100 rows and returns 1; a
            // page past the end returns an empty list.
            val baris = if (limit == 0) terurut else terurut.drop((page - 1) * limit).take(limit)

            // Pages are ceil(total / limit), e.g. (101 + 49) / 50 = 3; the summary covers all
            // sorted rows, not just this page.
            call.respond(
                BoLanjutanStokResponse(
                    success    = true,
                    message    = "",
                    ringkasan    = BoRingkasLanjutan(terurut.size, totalNilai, 0.0, 0.0, jumlahHabis.toDouble(), 0.0),
                    paginasi = if (limit == 0) null else BoLaporanPaginasi(page, limit, total, if (total == 0L) 0 else ((total + limit - 1) / limit).toInt()),
                    rows      = baris,
                )
            )
        }
    }
}
