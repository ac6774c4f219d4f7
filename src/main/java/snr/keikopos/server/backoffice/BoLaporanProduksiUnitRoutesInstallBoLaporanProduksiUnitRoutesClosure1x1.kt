/*
 * Serves a per-tenant stock report from a Ktor route handler. It checks the email, resolves the
 * tenant database and orders its item list using the split-stock pairs. It then keeps only active
 * items that match every filter. Items come back as a plain table, or as per-item groups when any
 * kept item has variants or stocked batches.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Laporan stok barang aktif (tidak terhapus, status != 0), diurutkan dengan
 * unit pecahan mengikuti peta pecah stok.
 *
 * Parameter: ?email (wajib), filter opsional ?barang=<kode> | ?jenis=<nama> |
 * ?lokasi=<nama lokasi>; semua filter yang terisi berlaku sekaligus.
 *
 * Bila ada barang yang punya varian atau batch berstok, laporan disajikan per
 * barang dengan baris detail varian lalu batch; selain itu berupa tabel datar.
 */
internal class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    /**
     * Missing query parameters and whitespace-only values both become empty strings, so an empty
     * value means the filter is off.
     */
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val lokasi = call.request.queryParameters["lokasi"]?.trim() ?: ""
            val barangFilter = call.request.queryParameters["barang"]?.trim() ?: ""
            val jenisFilter = call.request.queryParameters["jenis"]?.trim() ?: ""

            // Rejects the request with 400 before any database lookup.
            if (email.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, gagal("email wajib diisi")); return
            }
            // A null tenant database ends the request with 404.
            val tenantDb = registryService.getTenantDb(email)
                ?: run { call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan")); return }

            // peta pecahan: kode hasil -> kode sumber
            val petaPecah = tenantDb.pecahStockDao().selectPasanganPecah().associate { it.hasil to it.sumber }
            // Sorting runs before filtering, so kept items keep their split-aware order. A null
            // status counts as 1 (active), while isDeleted must be exactly 0. All filters are
            // exact, case-sensitive matches.
            val daftarBarang =
                urutkanPecahRep(tenantDb.barangDao().selectAllVBarang(), { it.kode }, { it.nama ?: "" }, petaPecah)
                    .filter { it.isDeleted == 0 && (it.status ?: 1) != 0 }
                    .filter {
                        (barangFilter.isEmpty() || it.kode == barangFilter) &&
                                (jenisFilter.isEmpty() || it.jenis == jenisFilter) &&
                                (lokasi.isEmpty() || it.lokasi == lokasi)
                    }

            // Used both as the flat table header and as the head columns of each group.
            val headCols = listOf("Kode", "Nama", "Satuan", "HPP", "Harga", "Stok")

            // An empty result still responds with success true and no rows. The reason names the
            // barang filter first, then jenis. A lokasi-only filter falls through to the generic
            // message.
            if (daftarBarang.isEmpty()) {
                val sebab = when {
                    barangFilter.isNotEmpty() -> "Filter Barang: $barangFilter."
                    jenisFilter.isNotEmpty() -> "Filter Jenis: $jenisFilter (tidak ada barang aktif di jenis ini)."
                    else -> "Belum ada barang aktif yang tercatat."
                }
                call.respond(
                    BoRepData(
                        true, "", "LAPORAN STOK",
                        "Tidak ada data untuk laporan ini. $sebab",
                        headCols, rows = emptyList()
                    )
                ); return
            }

            // The subtitle is empty in both the grouped and the flat response.
            val subtitle = ""

            // Variants are dropped only when deleted, so zero-stock variants still appear. Batches
            // must also have stock above zero.
            val varianByKode = tenantDb.barangVarianDao().selectAll()
                .filter { it.isDeleted == 0 }
                .groupBy { it.kodeBarang }
            // batch yang tidak terhapus dan masih berstok, per kode barang
            val batchByKode = tenantDb.batchStockDao().selectAll()
                .filter { it.isDeleted == 0 && it.stok > 0 }
                .groupBy { it.kodeBarang }
            // One item with any detail switches the whole report to grouped form. Items without
            // detail then get groups with empty detailRows.
            val adaDetail = daftarBarang.any { varianByKode[it.kode].orEmpty().isNotEmpty() || batchByKode[it.kode].orEmpty().isNotEmpty() }

            if (adaDetail) {
                // satu grup per barang: baris kepala, lalu baris varian dan batch
                val detailHeaders = listOf("Detail", "Barcode", "Lokasi", "Stok")
                // map keeps the sorted item order.
                val groups = daftarBarang.map { barang ->
                    val varianList = varianByKode[barang.kode].orEmpty()
                    // With sortedBy, a null tglExpired sorts before dated batches.
                    val batchList = batchByKode[barang.kode].orEmpty().sortedBy { it.tglExpired } // terdekat expired dulu
                    BoRepGroup(
                        headColumns = headCols,
                        headData = listOf(
                            "Kode: ${barang.kode}", "Nama: ${barang.nama ?: ""}", "Satuan: ${barang.satuan ?: ""}",
                            "HPP: ${fmtRep(barang.hpp ?: 0.0)}", "Harga: ${fmtRep(barang.harga ?: 0.0)}",
                            "Stok: ${fmtRep(barang.stok ?: 0.0)}"
                        ),
                        detailHeaders = detailHeaders,
                        detailRows = buildList {
                            // For example, nilai1 "Merah", nilai2 "XL" and a null nilai3 give
                            // "Varian: Merah / XL".
                            varianList.forEach { v ->
                                val label = "Varian: ${v.nilai1 ?: ""}" +
                                        (v.nilai2?.let { " / $it" } ?: "") +
                                        (v.nilai3?.let { " / $it" } ?: "")
                                // Variants leave the Lokasi column blank.
                                add(listOf(label, v.barcode ?: "", "", fmtRep(v.stok)))
                            }
                            batchList.forEach { b ->
                                val label = "Batch: ${b.noBatch}" +
                                        (b.tglExpired?.let { " (Exp: $it)" } ?: "")
                                // Batches leave the Barcode column blank but fill Lokasi.
                                add(listOf(label, "", b.lokasi, fmtRep(b.stok)))
                            }
                        }
                    )
                }
                call.respond(BoRepData(true, "", "LAPORAN STOK", subtitle, groups = groups)); return
            }

            // Each row follows the headCols order. Null text becomes "" and null numbers become
            // 0.0 before formatting.
            val rows = daftarBarang.map {
                listOf(
                    it.kode, it.nama ?: "", it.satuan ?: "",
                    fmtRep(it.hpp ?: 0.0), fmtRep(it.harga ?: 0.0), fmtRep(it.stok ?: 0.0)
                )
            }
            call.respond(
                BoRepData(
                    true, "", "LAPORAN STOK",
                    subtitle, headCols, rows = rows
                )
            )
        }
    }
}
