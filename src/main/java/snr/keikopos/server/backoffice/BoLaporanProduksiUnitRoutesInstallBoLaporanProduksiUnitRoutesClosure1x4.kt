/*
 * Serves the unit aging report for one tenant, with age counted in days since each unit was
 * created. It reads the query parameters, looks up the tenant database by email, and filters its
 * units by status and item code. It then builds one row per unit, oldest first, and groups the
 * rows by item. Finally it adds a TOTAL footer. A blank email returns 400, an unknown tenant
 * returns 404, and when no units match, the report is returned with headers only.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import java.time.LocalDateTime
import snr.keikopos.server.RegistryService

internal class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email      = call.request.queryParameters["email"]?.trim() ?: ""
            val status     = call.request.queryParameters["status"]?.trim() ?: ""
            val kodeBarang = call.request.queryParameters["barang"]?.trim() ?: ""
            // A missing or non-numeric minAge becomes 0, which turns the age filter off.
            val minUmurHari = call.request.queryParameters["minAge"]?.toIntOrNull() ?: 0

            if (email.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, gagal("email wajib diisi")); return
            }
            // The run block sends the 404 and returns from invoke, so tenantDb is non-null after
            // this point.
            val tenantDb = registryService.getTenantDb(email)
                ?: run { call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan")); return }

            val statuses = parseFilterStatus(status)

            var units = unitHidup(tenantDb)
            // An empty status set applies no status filter.
            if (statuses.isNotEmpty()) units = units.filter { it.status in statuses }
            if (kodeBarang.isNotBlank()) units = units.filter { it.kodeBarang == kodeBarang }

            // Every row built below lists its values in this exact column order, and grouping is
            // requested by the first two labels.
            val headers = listOf("Kode Barang", "Nama Barang", "No. DO", "Lokasi", "Barcode", "Nama Unit", "Stok", "Nilai HPP", "Status", "Umur (hari)", "Tanggal Beli")
            // Returning here skips loading the item map.
            if (units.isEmpty()) {
                call.respond(BoRepData(true, "", "AGING UNIT", "", headers = headers, rows = emptyList()))
                return
            }

            val bMap     = barangMapHidup(tenantDb)
            val hariIni  = LocalDate.now()

            // Umur unit dalam hari sejak tanggal dibuat; -1 bila tanggal kosong atau tidak valid
            fun umurHari(created: String?): Int {
                // A result of -1 means the age is unknown.
                if (created.isNullOrBlank()) return -1
                val parsed = try {
                    // A space-separated date-time is rewritten to ISO form before parsing. A date
                    // with no time part fails to parse and also gives -1.
                    LocalDateTime.parse(created.replace(" ", "T")).toLocalDate()
                } catch (_: Exception) { return -1 }
                // Example: a unit created three days before today gives 3.
                return (hariIni.toEpochDay() - parsed.toEpochDay()).toInt()
            }

            // Sorting by descending age puts the oldest units first and unknown ages (-1) last.
            val dataRows = units
                .sortedByDescending { umurHari(it.created) }
                .mapNotNull { u ->
                    val umur = umurHari(u.created)
                    // With minAge 30, a unit aged exactly 30 is dropped, so only units aged 31 or
                    // more remain, and units of unknown age are dropped too.
                    if (minUmurHari > 0 && (umur < 0 || umur <= minUmurHari)) return@mapNotNull null
                    // The Barcode column falls back to the unit name, then to its id.
                    listOf(
                        u.kodeBarang,
                        bMap[u.kodeBarang]?.nama ?: "",
                        u.noDo ?: "-",
                        u.lokasi ?: "-",
                        u.barcode ?: u.nama ?: u.id,
                        u.nama ?: "-",
                        u.stok.fmtRep(),
                        (u.stok * u.hpp).fmtRep(),
                        u.status,
                        if (umur < 0) "-" else umur.toString(),
                        (u.created ?: "").take(10),
                    )
                }

            // Kelompokkan per barang
            val kelompok        = kelompokkanDenganSubtotal(headers, dataRows, preferredGroupLabels = listOf("Kode Barang", "Nama Barang"))
            val fHeaders        = kelompok.headers
            val fRows           = kelompok.rows
            val kelompokGroups  = kelompok.groups

            // Summary footer
            val finalSummary: List<String> = if (kelompokGroups.isNotEmpty()) {
                // When groups exist, the TOTAL is built from every group's detail rows under the
                // detail headers.
                val detailHeaders = kelompok.detailHeaders
                val allDetail     = kelompokGroups.flatMap { it.detailRows }
                buildAlignedSummaryRep(detailHeaders, allDetail, "TOTAL")
            } else {
                buildAlignedSummaryRep(fHeaders, fRows, "TOTAL")
            }

            call.respond(BoRepData(true, "", "AGING UNIT", "", headers = fHeaders, rows = fRows, footers = finalSummary, groups = kelompokGroups))
        }
    }
}
