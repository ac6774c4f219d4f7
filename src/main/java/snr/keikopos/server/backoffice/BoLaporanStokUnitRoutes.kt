/*
 * Registers the stock-unit report GET endpoints under /api/bo/laporan, along with the table
 * helpers they share. The local helpers build a failure payload, sort items by product-type rank
 * and then jenis while inserting section heading rows, and compute a summary row aligned to the
 * quantity and value columns. The neverHoistCols set is handed to both stok-unit handlers.
 * hoistConstantColumnsRep uses such a set to lift uniform text columns out of a table as "Label:
 * value" strings.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import snr.keikopos.server.RegistryService

/** Endpoint laporan stok unit individual, per supplier, serta kartu stok unit. */
fun Route.installBoLaporanStokUnitRoutes(registryService: RegistryService) {
    route("/api/bo/laporan") {

        fun gagal(pesan: String) = BoRepData(false, pesan, "", "")

        fun judulJenisRep(kodeJenis: String, namaJenis: Map<String, String>): String {
            // The name is appended only when it is non-blank and differs from the code, so code
            // "A1" with name "A1" gives just "JENIS : A1".
            val nama = namaJenis[kodeJenis]?.takeIf { it.isNotBlank() && it != kodeJenis }
            return "JENIS : " + kodeJenis + (if (nama != null) " - $nama" else "")
        }

        fun peringkatTipeRep(tipe: String): Int = when (tipe) {
            "BAHAN_BAKU" -> 0
            "BARANG_JADI" -> 1
            "PERSEDIAAN" -> 2
            else -> 3
        }

        // Urutkan per tipe lalu per jenis; sisipkan baris judul (style "section") tiap pergantian jenis
        fun <T> denganJudulJenisRep(
            items: List<T>,
            tipeProduk: (T) -> String?,
            jenis: (T) -> String?,
            jumlahKolom: Int,
            judul: (String) -> String,
            keBaris: (T) -> List<String>,
        ): Pair<List<List<String>>, List<String>> {
            // A null product type sorts as PERSEDIAAN (rank 2) and a null jenis as empty text;
            // sortedWith is stable, so items with equal keys keep their input order.
            val urut = items.sortedWith(
                compareBy<T>(
                    { peringkatTipeRep(tipeProduk(it) ?: "PERSEDIAAN") },
                    { jenis(it) ?: "" },
                )
            )
            val rows = mutableListOf<List<String>>()
            val rowStyles = mutableListOf<String>()
            var jenisSebelum: String? = null
            for (item in urut) {
                val kode = jenis(item) ?: ""
                // rowStyles gets exactly one entry per added row, which keeps it index-aligned
                // with rows; items with blank jenis get no heading.
                if (kode != jenisSebelum) {
                    jenisSebelum = kode
                    if (kode.isNotBlank()) {
                        // The heading text fills only the first cell, and the other jumlahKolom-1
                        // cells stay blank so the row matches the table width.
                        rows.add(List(jumlahKolom) { i -> if (i == 0) judul(kode) else "" })
                        rowStyles.add("section")
                    }
                }
                rows.add(keBaris(item))
                rowStyles.add("")
            }
            return rows to rowStyles
        }

        // Baris ringkasan yang sejajar dengan kolom Qty/Stok dan Nilai/Nilai HPP
        fun buildAlignedSummaryRep(
            headerList: List<String>,
            dataRows: List<List<String>>,
            label: String,
            countLabel: String = "unit",
        ): List<String> {
            // Parse angka format Indonesia (titik ribuan, koma desimal); gagal → 0.0
            fun parseNum(s: String?): Double =
                (s ?: "").replace(".", "").replace(",", ".").toDoubleOrNull() ?: 0.0

            // Falls back to the Stok header when Qty is absent; if neither exists the index is -1
            // and that total is skipped.
            val qtyIdx = headerList.indexOf("Qty").takeIf { it >= 0 } ?: headerList.indexOf("Stok")
            val nilaiIdx = headerList.indexOf("Nilai").takeIf { it >= 0 } ?: headerList.indexOf("Nilai HPP")
            val out = MutableList(headerList.size) { "" }
            out[0] = label
            if (qtyIdx >= 0) {
                // Cells such as "1.234,5" parse to 1234.5, while missing or unparsable cells add
                // 0.
                out[qtyIdx] = fmtRep(dataRows.sumOf { parseNum(it.getOrNull(qtyIdx)) })
            }
            if (nilaiIdx >= 0) {
                out[nilaiIdx] = fmtRep(dataRows.sumOf { parseNum(it.getOrNull(nilaiIdx)) })
            }
            // The row count goes in the cell left of the quantity, so 12 rows give "12 unit"; this
            // is skipped when quantity is column 0, which already holds the label.
            if (qtyIdx > 0) {
                out[qtyIdx - 1] = "${dataRows.size} $countLabel"
            }
            return out
        }

        // Kolom yang tidak pernah diangkat jadi judul walau nilainya seragam di semua baris
        val neverHoistCols = setOf(
            "Barcode", "No Trx", "Tanggal", "Label Unit", "Nama Unit",
            "No. SPK", "Tgl Kirim",
        )

        get("/kartu-stok", BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesClosure1x1(registryService))

        get("/stok-per-supplier", BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesClosure1x2(registryService))

        get(
            "/stok-unit",
            BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesClosure1x3(registryService, neverHoistCols),
        )

        get("/stok-unit-per-lokasi") { boLaporanStokUnitPerLokasi(registryService, neverHoistCols) }

    }
}

internal fun isNumericCellRep(v: String): Boolean =
    v.replace(".", "").replace(",", ".").toDoubleOrNull() != null

// Kolom teks yang nilainya sama di semua baris dibuang dari tabel dan dikembalikan sebagai "Label: nilai"
internal fun hoistConstantColumnsRep(
    neverHoistCols: Set<String>,
    headers: List<String>,
    rows: List<List<String>>,
): Triple<List<String>, List<List<String>>, List<String>> {
    // With no rows or no headers there is nothing to inspect, so the input is returned unchanged
    // with no hoisted labels.
    if (rows.isEmpty() || headers.isEmpty()) return Triple(headers, rows, emptyList())
    val dropIdx = mutableListOf<Int>()
    val hoisted = mutableListOf<String>()
    for (ci in headers.indices) {
        val label = headers[ci]
        if (label in neverHoistCols) continue
        // Cells missing from short rows are ignored, so a column filled in only some rows can
        // still count as uniform.
        val distinct = rows.mapNotNull { it.getOrNull(ci) }.distinct()
        // Blank values, "-" and numeric values are never hoisted, so a column holding "5" in every
        // row stays in the table.
        if (distinct.size == 1 && distinct[0].isNotBlank() && distinct[0] != "-" &&
            !isNumericCellRep(distinct[0])
        ) {
            dropIdx.add(ci)
            hoisted.add("$label: ${distinct[0]}")
        }
    }
    if (dropIdx.isEmpty()) return Triple(headers, rows, emptyList())
    val dropSet = dropIdx.toSet()
    val newHeaders = headers.filterIndexed { i, _ -> i !in dropSet }
    // If every column would be dropped, the original table is kept and nothing is hoisted.
    if (newHeaders.isEmpty()) return Triple(headers, rows, emptyList())
    val newRows = rows.map { row -> row.filterIndexed { i, _ -> i !in dropSet } }
    return Triple(newHeaders, newRows, hoisted)
}
