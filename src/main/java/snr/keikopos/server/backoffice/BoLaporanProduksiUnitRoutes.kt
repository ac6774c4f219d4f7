/*
 * Registers the back-office production and unit report GET endpoints under /api/bo/laporan, each
 * bound to a handler built with the registry service. It also holds table helpers those reports
 * can share. The status filter parser turns a query value into uppercase codes. The sort helper
 * orders rows by product type and jenis and adds title rows. Other helpers split flat rows into
 * groups with aligned total rows, load non-deleted units and products, and order items so derived
 * codes follow their source.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.models.v_BarangModel
import snr.keikopos.server.RegistryService

/**
 * Installs 14 GET paths, each relative to the /api/bo/laporan prefix.
 */
fun Route.installBoLaporanProduksiUnitRoutes(registryService: RegistryService) {
    route("/api/bo/laporan") {
        // These identifying and date columns stay in the table even when every row holds the same
        // value.
        val NEVER_HOIST_COLS = setOf("Barcode", "No Trx", "Tanggal", "Label Unit", "Nama Unit", "No. SPK", "Tgl Kirim")

        // Reads Indonesian number formatting: dots are dropped as thousands separators and a comma
        // becomes the decimal point, so "1.234,5" parses as 1234.5; "12.5" also counts as numeric,
        // since it reads as 125.
        fun isNumericCellRep(v: String): Boolean =
            v.replace(".", "").replace(",", ".").toDoubleOrNull() != null

        // Moves columns holding one identical, non-numeric value in every row out of the table
        fun hoistConstantColumnsRep(
            headers: List<String>,
            rows: List<List<String>>
        ): Triple<List<String>, List<List<String>>, List<String>> {
            // With no rows or no headers there is nothing to hoist, so the table comes back
            // unchanged with an empty hoisted list.
            if (rows.isEmpty() || headers.isEmpty()) return Triple(headers, rows, emptyList())

            val dropIdx = mutableListOf<Int>()
            val hoisted = mutableListOf<String>()
            for (ci in headers.indices) {
                val label = headers[ci]
                if (label in NEVER_HOIST_COLS) continue
                // Short rows add no value here, so a column filled in only some rows can still
                // count as constant.
                val distinct = rows.mapNotNull { it.getOrNull(ci) }.distinct()
                // Blank, "-" and numeric values stay in the table; a column holding "Gudang A" in
                // every row becomes the line "Lokasi: Gudang A".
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
            // If every column would be hoisted, the original table is kept so the result never has
            // zero headers.
            if (newHeaders.isEmpty()) return Triple(headers, rows, emptyList())

            val newRows = rows.map { row -> row.filterIndexed { i, _ -> i !in dropSet } }
            return Triple(newHeaders, newRows, hoisted)
        }

        // An empty or null filter reads "Semua status"; "wip, tersedia" becomes "WIP (di rekanan),
        // Tersedia", and unknown codes are shown in uppercase.
        fun labelFilterStatus(status: String?): String {
            val s = parseFilterStatus(status)
            return if (s == emptyList<String>()) "Semua status"
            else s.joinToString(", ") { st ->
                when (st) {
                    "TERSEDIA" -> "Tersedia"
                    "WIP" -> "WIP (di rekanan)"
                    else -> st
                }
            }
        }

        get("/stok-qty", BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x1(registryService))
        get("/stok-varian", BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x2(registryService))
        get("/riwayat-unit", BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x3(registryService))
        get("/umur-unit", BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x4(registryService))
        get("/pembelian-unit", BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x5(registryService))
        get("/mutasi-unit", BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x6(registryService))
        get("/kartu-unit", BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x7(registryService))
        get("/penjualan-unit", BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x8(registryService))
        get("/unit-wip", BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x9(registryService))
        get("/hpp-produk-jadi", BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x10(registryService))
        get("/bom", BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x11(registryService))
        get("/spk", BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x12(registryService))
        get("/selisih-serah-terima", BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x13(registryService))
        get("/rekanan-lengkap", BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x14(registryService))
    }
}

/**
 * Sort rank of a product type; any unrecognised type sorts after PERSEDIAAN.
 */
private fun peringkatTipeRep(tipe: String): Int = when (tipe) {
    "BAHAN_BAKU" -> 0
    "BARANG_JADI" -> 1
    "PERSEDIAAN" -> 2
    else -> 3
}

/**
 * Null gives an empty list; " wip,,Tersedia " gives ["WIP", "TERSEDIA"], and duplicates are kept.
 */
internal fun parseFilterStatus(status: String?): List<String> =
    (status ?: "").split(",")
        .map { it.trim().uppercase() }
        .filter { it.isNotBlank() }

// Sorts by product type and jenis, inserting a "section" title row whenever the jenis changes
internal fun <T> denganJudulJenisRep(
    items: List<T>,
    tipeProduk: (T) -> String?,
    jenis: (T) -> String?,
    jumlahKolom: Int,
    judul: (String) -> String,
    keBaris: (T) -> List<String>
): Pair<List<List<String>>, List<String>> {
    // A null type ranks as PERSEDIAAN, and a null jenis sorts as "" ahead of the others within its
    // type; the sort is stable, so input order holds among ties.
    val urut = items.sortedWith(
        compareBy({ peringkatTipeRep(tipeProduk(it) ?: "PERSEDIAAN") }, { jenis(it) ?: "" })
    )
    val rows = mutableListOf<List<String>>()
    val rowStyles = mutableListOf<String>()
    var jenisSebelum: String? = null
    for (item in urut) {
        val kode = jenis(item) ?: ""
        // A title is added only when jenis changes from the previous row, so equal jenis values at
        // the end of one type and the start of the next share one title.
        if (kode != jenisSebelum) {
            jenisSebelum = kode
            if (kode.isNotBlank()) {
                // The title row is padded to jumlahKolom cells, with the title in the first cell.
                rows.add(List(jumlahKolom) { i -> if (i == 0) judul(kode) else "" })
                rowStyles.add("section")
            }
        }
        rows.add(keBaris(item))
        rowStyles.add("")
    }
    // rowStyles runs parallel to rows: "section" marks a title row and "" marks a data row.
    return rows to rowStyles
}

/**
 * Builds one total row aligned to headerList; headerList must be non-empty, because index 0 is
 * always written.
 */
internal fun buildAlignedSummaryRep(
    headerList: List<String>,
    dataRows: List<List<String>>,
    label: String,
    countLabel: String = "unit"
): List<String> {
    // Unparseable or missing cells count as 0.
    fun parseNum(s: String?): Double =
        (s ?: "").replace(".", "").replace(",", ".").toDoubleOrNull() ?: 0.0

    // A "Qty" column is preferred; "Stok" is used only when "Qty" is absent, and likewise "Nilai"
    // before "Nilai HPP".
    val qtyIdx = headerList.indexOf("Qty").takeIf { it >= 0 } ?: headerList.indexOf("Stok")
    val nilaiIdx = headerList.indexOf("Nilai").takeIf { it >= 0 } ?: headerList.indexOf("Nilai HPP")
    val out = MutableList(headerList.size) { "" }
    out[0] = label
    if (qtyIdx >= 0) {
        out[qtyIdx] = fmtRep(dataRows.sumOf { parseNum(it.getOrNull(qtyIdx)) })
    }
    if (nilaiIdx >= 0) {
        out[nilaiIdx] = fmtRep(dataRows.sumOf { parseNum(it.getOrNull(nilaiIdx)) })
    }
    // The row count goes in the column left of the quantity. For headers [Nama, Lokasi, Qty,
    // Nilai] with 3 rows the result is [label, "3 unit", sumQty, sumNilai]; when Qty is the second
    // column, the count replaces the label.
    if (qtyIdx > 0) {
        out[qtyIdx - 1] = "${dataRows.size} $countLabel"
    }
    return out
}

// Groups consecutive rows sharing the value of the first preferred group column found in the headers
internal fun kelompokkan(
    headers: List<String>,
    rows: List<List<String>>,
    preferredGroupLabels: List<String>
): HasilKelompok {
    // With no rows, or no preferred label found, no groups are formed and every header stays a
    // detail header.
    if (rows.isEmpty()) return HasilKelompok(emptyList(), headers, rows, headers)

    // The start column belongs to the first label in preferredGroupLabels order found in the
    // headers, not to the leftmost matching header.
    val start = preferredGroupLabels.mapNotNull { headers.indexOf(it).takeIf { i -> i >= 0 } }.firstOrNull()
        ?: return HasilKelompok(emptyList(), headers, rows, headers)

    val taken = mutableListOf<String>()
    // Adjacent headers from start that are also preferred labels join the group head; columns
    // before start appear in neither the head nor the details.
    for (i in start until headers.size) {
        val h = headers[i]
        if (h !in preferredGroupLabels) break
        taken.add(h)
    }
    if (taken.isEmpty()) taken.add(headers[start])

    val groupEnd = start + taken.size
    val detailHeaders = headers.drop(groupEnd)
    val groups = mutableListOf<BoRepGroup>()
    var i = 0
    // Rows are split into runs on the start column only, so the keys A, A, B, A give three groups;
    // the other head values come from each run's first row.
    while (i < rows.size) {
        val groupKey = rows[i][start]
        val headValues = rows[i].drop(start).take(taken.size)
        val detailRows = mutableListOf<List<String>>()
        while (i < rows.size && rows[i][start] == groupKey) {
            detailRows.add(rows[i].drop(groupEnd))
            i++
        }
        groups.add(BoRepGroup(taken, headValues, detailHeaders, detailRows))
    }
    return HasilKelompok(groups, headers, rows, detailHeaders)
}

/**
 * Groups rows the way kelompokkan does and adds a per-group subtotal, built by
 * buildAlignedSummaryRep from the detail columns. The detail headers must therefore be non-empty,
 * and Qty or Nilai must lie among them to be summed.
 */
internal fun kelompokkanDenganSubtotal(
    headers: List<String>,
    rows: List<List<String>>,
    preferredGroupLabels: List<String>,
    countLabel: String = "unit"
): HasilKelompok {
    if (rows.isEmpty()) return HasilKelompok(emptyList(), headers, rows, headers)

    val start = preferredGroupLabels.mapNotNull { headers.indexOf(it).takeIf { i -> i >= 0 } }.firstOrNull()
        ?: return HasilKelompok(emptyList(), headers, rows, headers)

    val taken = mutableListOf<String>()
    for (i in start until headers.size) {
        val h = headers[i]
        if (h !in preferredGroupLabels) break
        taken.add(h)
    }
    if (taken.isEmpty()) taken.add(headers[start])

    val groupEnd = start + taken.size
    val detailHeaders = headers.drop(groupEnd)
    val groups = mutableListOf<BoRepGroup>()
    var i = 0
    while (i < rows.size) {
        val groupKey = rows[i][start]
        val headValues = rows[i].drop(start).take(taken.size)
        val detailRows = mutableListOf<List<String>>()
        while (i < rows.size && rows[i][start] == groupKey) {
            detailRows.add(rows[i].drop(groupEnd))
            i++
        }
        groups.add(
            BoRepGroup(
                taken, headValues, detailHeaders, detailRows,
                subtotalRow = buildAlignedSummaryRep(detailHeaders, detailRows, "Sub Total", countLabel)
            )
        )
    }
    return HasilKelompok(groups, headers, rows, detailHeaders)
}

/**
 * Keeps only units whose isDeleted is 0.
 */
internal suspend fun KeikoDatabase.unitHidup(): List<BarangUnitEntity> =
    barangUnitDao().selectAllList().filter { it.isDeleted == 0 }

/**
 * Keyed by kode; if two products share a kode, associateBy keeps the last one.
 */
internal suspend fun KeikoDatabase.barangMapHidup(): Map<String, v_BarangModel> =
    barangDao().selectAllVBarang()
        .filter { it.isDeleted == 0 }
        .associateBy { it.kode }
/**
 * The extension and this wrapper would compile to the same JVM signature, since the receiver
 * becomes the first parameter, so a distinct JVM name is required.
 */
@JvmName("unitHidupDari")
internal suspend fun unitHidup(db: KeikoDatabase): List<BarangUnitEntity> = db.unitHidup()
@JvmName("barangMapHidupDari")
internal suspend fun barangMapHidup(db: KeikoDatabase): Map<String, v_BarangModel> = db.barangMapHidup()

// Orders items so that items derived from a source code follow directly after that source
internal fun <T> urutkanPecahRep(
    items: List<T>,
    kode: (T) -> String,
    nama: (T) -> String,
    sumberDari: Map<String, String>
): List<T> {
    // sumberDari maps a derived code to its source code; with no mappings the input order is kept.
    if (sumberDari.isEmpty() || items.isEmpty()) return items

    // Codes are visited in name order, then code order, each code once.
    val urutKode = items.sortedWith(compareBy({ nama(it) }, { kode(it) })).map { kode(it) }.distinct()
    val grup = items.groupBy { kode(it) }
    val anakDari = urutKode.filter { sumberDari.containsKey(it) }.groupBy { sumberDari.getValue(it) }
    val keluar = ArrayList<T>(items.size)
    val sudah = HashSet<String>()

    fun tulis(k: String) {
        // sudah ensures each code is written once, which also stops cycles in sumberDari.
        if (!sudah.add(k)) return
        grup[k]?.let { keluar.addAll(it) }
        anakDari[k]?.forEach { tulis(it) }
    }

    // Codes with no source are written first, each followed recursively by its derived codes. For
    // B (nama "Abu") derived from A (nama "Batik"), the order is A, B.
    urutKode.forEach { k -> if (!sumberDari.containsKey(k)) tulis(k) }
    // The second pass writes codes whose source is not among the items, or that sit in a cycle, at
    // their name position.
    urutKode.forEach { k -> tulis(k) }
    return keluar
}
