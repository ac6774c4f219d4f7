/*
 * Builds the per-variant stock report for one store, chosen by the email query parameter. It
 * resolves the tenant database, loads non-deleted variants, parent items and jenis names, then
 * passes the variants to denganJudulJenisRep with lookups and a row builder, and responds with the
 * rows it returns.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// ═════════════════════════════════════════════════════════════════════════════
//  PRODUKSI / STOK REPORTS
// ═════════════════════════════════════════════════════════════════════════════

internal class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(ctx: RoutingContext) {
        val call = ctx.call
        // A missing or whitespace-only email becomes blank and gets a 400 before any database
        // access.
        val email    = call.request.queryParameters["email"]?.trim() ?: ""
        if (email.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, gagal("email wajib diisi")); return
        }
        // An email with no tenant database gets a 404, and the handler stops there.
        val userDb = registryService.getTenantDb(email) ?: run {
            call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan")); return
        }

        // Ambil semua varian + info barang induk
        val allVarian = userDb.barangVarianDao()
            .selectAll().filter { it.isDeleted == 0 }
        // Keyed by kode so each variant finds its parent through kodeBarang; a variant whose
        // parent is deleted or absent gets a blank name and null tipeProduk and jenis.
        val barangMap = userDb.barangDao().selectAllVBarang()
            .filter { it.isDeleted == 0 }.associateBy { it.kode }

        // Map kode → jenis display name untuk judulJenis
        val jenisDisplayMap = userDb.jenisDao().selectAllList()
            .filter { it.isDeleted == 0 }
            .associate { it.kode to (it.nama ?: it.kode) }

        // jumlahKolom comes from this list's size, six, so each row below must keep the same order
        // and length.
        val headers = listOf("Kode Induk", "Nama Induk", "Varian", "Barcode", "Stok", "HPP")

        val result = denganJudulJenisRep(
            items          = allVarian,
            tipeProduk   = { v -> barangMap[v.kodeBarang]?.tipeProduk },
            jenis    = { v -> barangMap[v.kodeBarang]?.jenis },
            jumlahKolom    = headers.size,
            { jenis -> judulJenisRep(jenis, jenisDisplayMap) }
        ) { v ->
            val parent = barangMap[v.kodeBarang]
            // For example, nilai1 "Merah" and nilai2 "XL" give "Merah / XL", while a null nilai1
            // gives " / XL".
            val varianLabel = buildString {
                append(v.nilai1 ?: "")
                if (v.nilai2 != null) append(" / " + v.nilai2)
            }
            listOf(
                v.kodeBarang.orEmpty(),
                parent?.nama ?: "",
                varianLabel,
                v.barcode ?: "",
                fmtRep(v.stok),
                fmtRep(v.hpp ?: 0.0)
            )
        }

        // Only the first element of the result is sent as rows.
        call.respond(BoRepData(
            success     = true, message = "",
            title       = "LAPORAN STOK PER VARIAN",
            subtitle = "", headers = headers, rows = result.first
        ))
    }
}
