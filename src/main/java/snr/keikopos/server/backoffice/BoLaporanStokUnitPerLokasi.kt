/*
 * Builds a stock report of physical units for one store, found by email, optionally filtered by
 * location and item code. Units are bucketed by location, then by item code. Each item-code row
 * gets unit counts per status, summed stok and summed stok×hpp, and the rows sit under jenis
 * titles from denganJudulJenisRep. The flat rows go through hoistConstantColumnsRep. If the Lokasi
 * column remains, the rows are regrouped into one BoRepGroup per location; otherwise a flat table
 * is sent.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * STOK UNIT PER LOKASI — stok unit per lokasi.
 *  - Query params:
 *     email* (email toko)
 *     lokasi (kosong = semua)
 *     barang = kode barang (kosong = semua)
 *  - Per lokasi, baris per kode barang dengan judul jenis.
 */
internal suspend fun RoutingContext.boLaporanStokUnitPerLokasi(
    registryService: RegistryService,
    neverHoistCols: Set<String>,
) {
    val email = call.request.queryParameters["email"]?.trim().orEmpty()
    val lokasi = call.request.queryParameters["lokasi"]?.trim().orEmpty()
    val kodeBarang = call.request.queryParameters["barang"]?.trim().orEmpty()
    if (email.isBlank()) {
        // 400: parameter 'email' wajib diisi
        call.respond(HttpStatusCode.BadRequest, gagal("email wajib diisi")); return
    }
    // A null tenant for this email ends the request with 404.
    val t = registryService.getTenantDb(email)
    if (t == null) {
        // 404: Database toko tidak ditemukan
        call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan")); return
    }

    // Ambil semua unit fisik
    var units = t.barangUnitDao().selectAllList()
    // Both filters are exact matches on the trimmed value, and a blank parameter applies no
    // filter.
    if (lokasi.isNotBlank()) units = units.filter { it.lokasi == lokasi }
    if (kodeBarang.isNotBlank()) units = units.filter { it.kodeBarang == kodeBarang }

    // Map kode → barang untuk lookup nama
    val bMap = t.barangDao().selectAllVBarang().filter { it.isDeleted == 0 }.associateBy { it.kode }

    // Lookup nama jenis
    val namaJenis: Map<String, String> = t.jenisDao().selectAllList()
        .filter { it.isDeleted == 0 }
        .associate { it.kode to (it.nama ?: it.kode) }

    val headers = listOf("Lokasi", "Kode Barang", "Nama", "Jml Unit", "Total Meter", "Tersedia", "WIP", "Terjual", "Habis", "Nilai")

    // Bucket utama: per lokasi → sub-grouping per kode barang (dengan judul jenis).
    val flatRows = mutableListOf<List<String>>()
    // Units with a null lokasi share the "-" bucket, and locations are sorted by their string key.
    val perLokasi = units.groupBy { it.lokasi ?: "-" }.entries.sortedBy { it.key }
    for ((lk, unitL) in perLokasi) {
        val perBarang = unitL.groupBy { it.kodeBarang }.entries.toList()
        // The column count passed is headers.size - 1 because these rows lack Lokasi, which is
        // prepended below; only the first component of the result is used.
        val sub = denganJudulJenisRep(
            perBarang,
            { bMap[it.value.first().kodeBarang]?.tipeProduk },
            { bMap[it.value.first().kodeBarang]?.jenis },
            headers.size - 1,
            { kode: String -> judulJenisRep(kode, namaJenis) },
            { (kb, ul) ->
                val b = bMap[kb]
                // Units whose status is none of the four listed still count in Jml Unit but in no
                // status column. For example, stok 2 and 3 at hpp 10 give Total Meter 5 and Nilai
                // 50.
                listOf(
                    kb, b?.nama ?: "", ul.size.toString(),
                    fmtRep(ul.sumOf { it.stok }),
                    ul.count { it.status == "TERSEDIA" }.toString(),
                    ul.count { it.status == "WIP" }.toString(),
                    ul.count { it.status == "TERJUAL" }.toString(),
                    ul.count { it.status == "HABIS" }.toString(),
                    fmtRep(ul.sumOf { it.stok * it.hpp }),
                )
            }
        ).component1()
        // lokasi tampil di kolom “Lokasi” per baris
        sub.forEach { row -> flatRows += listOf(lk) + row }
    }

    // The hoisted labels become the subtitle, joined with " | ".
    val (outH, outR, hoisted) = hoistConstantColumnsRep(neverHoistCols, headers, flatRows)
    val sub = hoisted.joinToString(" | ")
    val lokasiCol = outH.indexOf("Lokasi")
    // A flat table is returned when Lokasi is no longer among the output headers or no rows
    // remain.
    if (lokasiCol < 0 || outR.isEmpty()) {
        call.respond(BoRepData(true, "", "STOK UNIT PER LOKASI", sub, headers = outH, rows = outR))
        return
    }
    val detHeaders = outH.filterIndexed { i, _ -> i != lokasiCol }
    // Each group drops the Lokasi column from its detail rows and shows the location only in its
    // head.
    val groups = outR.groupBy { it[lokasiCol] }
        .toList()
        .sortedBy { it.first }
        .map { (lk, rows) -> BoRepGroup(
            headColumns = listOf("Lokasi"),
            headData = listOf(lk),
            detailHeaders = detHeaders,
            detailRows = rows.map { r -> r.filterIndexed { i, _ -> i != lokasiCol } }
        ) }
    call.respond(BoRepData(true, "", "STOK UNIT PER LOKASI", sub, groups = groups))
}
