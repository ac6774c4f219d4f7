/*
 * Builds a stock-opname report. It checks the email, dari and sampai query parameters, then finds
 * the tenant database for that email and loads the opname records in the date range. Optional
 * item-code and location filters narrow the records. It responds with rows of quantities and
 * values plus a totals footer. Missing parameters return 400 and an unknown tenant returns 404,
 * both before any records are read.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.server.RegistryService

/**
 * A suspending route handler that takes a RoutingContext; registryService is used only to resolve
 * the tenant database for each request.
 */
internal class BoLaporanStokRoutesInstallBoLaporanStokRoutesClosure1x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // A missing parameter becomes an empty string, and trimming makes an all-space value
            // blank, so either case gets a 400.
            val email    = call.request.queryParameters["email"]?.trim()    ?: ""
            val dari     = call.request.queryParameters["dari"]?.trim()     ?: ""
            val sampai   = call.request.queryParameters["sampai"]?.trim()   ?: ""

            if (email.isBlank() || dari.isBlank() || sampai.isBlank())
                return call.respond(HttpStatusCode.BadRequest, gagal("email, dari, dan sampai wajib diisi"))

            val tenantDb = registryService.getTenantDb(email)
                ?: return call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan"))

            // barang and lokasi are optional; a blank value skips that filter.
            val barang   = call.request.queryParameters["barang"]?.trim()   ?: ""
            val lokasi   = call.request.queryParameters["lokasi"]?.trim()   ?: ""

            // 🌟 Pengaman Perbatasan Tanggal agar data di hari 'sampai' tetap terbaca
            val sampaiKuat = "$sampai 23:59:59"

            // Reads one batch of at most 100,000 records from offset 0, and the filters below run
            // in memory on that batch only.
            val semua = tenantDb.stockOpnameDao().selectPaged("", dari, sampaiKuat, false, 100_000L, 0L)
            // Matches are exact: "A01" does not match "a01".
            val items = semua.filter { barang.isBlank() || it.kodeBarang == barang }
                .filter { lokasi.isBlank() || it.lokasi == lokasi }
                .sortedBy { it.tanggal ?: "" }

            // A null quantity or HPP counts as zero; for example, qty 3 and hpp 2500 give 7500,
            // and qty null gives 0.
            fun nilai(qty: Double?, hpp: Double?) = (qty ?: 0.0) * (hpp ?: 0.0)
            val totalNilaiBuku    = items.sumOf { nilai(it.sebelum,  it.hpp) }
            val totalNilaiFisik   = items.sumOf { nilai(it.sekarang, it.hpp) }
            val totalNilaiSelisih = items.sumOf { nilai(it.selisih,  it.hpp) }

            call.respond(BoRepData(
                success        = true,
                "",
                title     = "LAPORAN OPNAME",
                subtitle   = "Periode: $dari s/d $sampai",
                headers    = listOf("Tanggal","No.Trx","Barang","Nama Barang","Qty Buku","Qty Fisik",
                    "Selisih","HPP","Nilai Buku","Nilai Fisik","Nilai Selisih"),
                rows      = items.map { listOf(
                    it.tanggal ?: "", it.noTrx, it.kodeBarang, it.namaBarang ?: "",
                    fmtRep(it.sebelum  ?: 0.0), fmtRep(it.sekarang ?: 0.0),
                    fmtRep(it.selisih  ?: 0.0), fmtRep(it.hpp      ?: 0.0),
                    fmtRep(nilai(it.sebelum, it.hpp)), fmtRep(nilai(it.sekarang, it.hpp)),
                    fmtRep(nilai(it.selisih, it.hpp))
                )},
                footers  = listOf("TOTAL","","","",
                    fmtRep(items.sumOf { it.sebelum  ?: 0.0 }),
                    fmtRep(items.sumOf { it.sekarang ?: 0.0 }),
                    fmtRep(items.sumOf { it.selisih  ?: 0.0 }),
                    "", fmtRep(totalNilaiBuku), fmtRep(totalNilaiFisik), fmtRep(totalNilaiSelisih))
            ))
        }
    }
}
