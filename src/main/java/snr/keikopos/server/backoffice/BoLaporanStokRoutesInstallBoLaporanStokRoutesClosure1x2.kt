/*
 * Serves a stock-count sheet as a report. It reads the query parameters and resolves the tenant
 * database by email. It then filters and sorts active, stocked items and groups them by product
 * type and then by kind into table rows. The headers are built before the rows, and every row is
 * given the same number of cells, so the header and row layouts must be changed together. A
 * missing email or an unknown tenant ends the call early with an error body.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanStokRoutesInstallBoLaporanStokRoutesClosure1x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // Absent parameters become empty strings. A blank filter further down means that no
            // filtering is done on that field.
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val lokasi = call.request.queryParameters["lokasi"]?.trim() ?: ""
            val barangFilter = call.request.queryParameters["barang"]?.trim() ?: ""
            val jenisFilter = call.request.queryParameters["jenis"]?.trim() ?: ""
            // Hiding is enabled only by the value "true", ignoring case. Any other value, or no
            // value at all, leaves the system stock shown.
            val hideStokSistem = call.request.queryParameters["hideStokSistem"]
                ?.trim()
                ?.equals("true", ignoreCase = true) ?: false
            if (email.isBlank()) {
                // The status is set before respond so that the error body is sent with 400.
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email wajib diisi"))
                return
            }

            val db = registryService.getTenantDb(email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagal("Database toko tidak ditemukan"))
                return
            }

            val jmlLokasi = db.lokasiDao().selectAllList().size
            // The LOK column is added only when no location filter is given and the store has more
            // than one location. For example, with 3 locations and a blank lokasi the column
            // appears, while a single-location store never gets it.
            val showLok = lokasi.isBlank() && jmlLokasi > 1

            // Deleted items are dropped. A null status or stocked value counts as active, so only
            // an explicit 0 excludes the item. The barang and jenis filters use exact matches, and
            // a null name sorts as an empty string before the code tiebreak.
            val barang = db.barangDao().selectAllVBarang()
                .filter { it.isDeleted == 0 && (it.status ?: 1) != 0 && (it.stocked ?: 1) != 0 }
                .filter { barangFilter.isBlank() || it.kode == barangFilter }
                .filter { jenisFilter.isBlank() || it.jenis == jenisFilter }
                .filter { lokasi.isBlank() || it.lokasi == lokasi }
                .sortedWith(compareBy({ it.nama ?: "" }, { it.kode }))

            val cols = buildList<String> {
                add("Kode")
                add("Nama")
                add("Sat")
                if (showLok) add("LOK")
                add("Stok")
                if (!hideStokSistem) {
                    add("Stok Fisik")
                    add("Selisih")
                }
            }

            // Maps each kind code to its name, falling back to the code itself when the name is
            // null.
            val allJenis = db.jenisDao().selectAllList().associate { it.kode to (it.nama ?: it.kode) }

            // Product types are ordered by a dedicated comparator, kinds within a type alphabetically
            val grouped = barang.groupBy { it.tipeProduk ?: "PERSEDIAAN" }
                .toSortedMap(BoLaporanStokRoutesInstallBoLaporanStokRoutesInvokeSuspendInlinedCompareByClosure1x2x1())
                .mapValues { (_, byTipe) ->
                    byTipe.groupBy { it.jenis ?: "" }.toSortedMap()
                }

            val rows = mutableListOf<List<String>>()
            // Items with a null product type are grouped under PERSEDIAAN. Each type starts with a
            // heading row that has its label in the first cell and blanks elsewhere, so it spans
            // the full header width.
            grouped.forEach { (tipe, byJenis) ->
                rows.add(List(cols.size) { if (it == 0) "TIPE PRODUK : ${labelTipeProduk(tipe)}" else "" })
                byJenis.forEach { (kodeJenis, prodsSubset) ->
                    if (prodsSubset.isNotEmpty()) {
                        // Items with a null kind are keyed by the empty string, which sorts first.
                        // They sit directly under the type heading with no kind heading row.
                        if (kodeJenis.isNotBlank()) {
                            rows.add(List(cols.size) { if (it == 0) judulJenisRep(kodeJenis, allJenis) else "" })
                        }
                        prodsSubset.forEach { p ->
                            val row = buildList<String> {
                                add(p.kode)
                                add(p.nama ?: "")
                                add(p.satuan ?: "")
                                if (showLok) add(p.lokasi ?: "")
                                // When hidden, a single blank fills the Stok column. Otherwise the
                                // three cells line up with Stok, Stok Fisik and Selisih, and a
                                // null stock is formatted as 0.0.
                                if (hideStokSistem) {
                                    add("")
                                } else {
                                    add(fmtRep(p.stok ?: 0.0))
                                    add("") // Stok Fisik (blank for manual entry)
                                    add("") // Selisih (blank for manual entry)
                                }
                            }
                            rows.add(row)
                        }
                    }
                }
            }

            // Success is true even when no item matches, in which case rows may be empty.
            val data = BoRepData(
                success = true,
                message = "",
                title = "PERHITUNGAN STOK",
                subtitle = if (hideStokSistem) "Lembar isian fisik — tanpa stok sistem" else "Lembar isian fisik — stok sistem sebagai pembanding",
                headers = cols,
                rows = rows
            )
            call.respond(data)
        }
    }
}
