/*
 * Serves a back-office payroll report. It requires the email, dari and sampai query parameters,
 * finds the tenant database through the registry, and keeps the payroll heads whose period falls
 * in the range. It then gathers their non-deleted detail lines and responds with a BoRepData table
 * of formatted rows and a totals footer. A missing parameter or an unknown tenant ends the call
 * early with status 400 or 404 and a gagal body.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.penggajian.HitungGaji

internal class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x10(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(gagal("email, dari, dan sampai wajib diisi"))
            return
        }
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(gagal("Database toko tidak ditemukan"))
            return
        }
        // Both bounds are cut to their first seven characters, so a ten-character input keeps only
        // its leading seven before being compared with each head's periode.
        val dari7 = dari.take(7)
        val sampai7 = sampai.take(7)
        val namaPerusahaan = tenantDb.perusahaanDao().getPerusahaan()?.naPer ?: ""
        // Keep only payroll heads whose period lies within the requested range
        val heads = tenantDb.gajiDao().selectAllList().filter { h ->
            val p = h.periode.trim()
            // Both bounds are inclusive and compared as strings after trimming periode, so the
            // filter is only as correct as the shared, fixed-width text layout of periode and the
            // inputs.
            val dOk = dari7.isEmpty() || p >= dari7
            val sOk = sampai7.isEmpty() || p <= sampai7
            dOk && sOk
        }
        // This runs one detail query per kept head, and rows appear in head order and then detail
        // order; any line with isDeleted other than 0 is dropped.
        val baris = heads.flatMap { h -> tenantDb.gajiDao().selectDetailByNoTrx(h.noTrx).filter { it.isDeleted == 0 } }
        val rows = baris.map { d ->
            val bruto = d.bruto ?: 0.0
            val tunjangan = d.tunjangan ?: 0.0
            val potongan = d.potongan ?: 0.0
            val pph21 = d.pph21 ?: 0.0
            val neto = d.neto ?: 0.0
            val dibayar = d.dibayar ?: 0.0
            val sisa = HitungGaji.sisaGaji(neto, dibayar, 0.0)
            listOf(
                d.karyawanId ?: "",
                d.namaKaryawan ?: "",
                d.nik ?: "-",
                d.npwp ?: "-",
                d.jabatan ?: "",
                fmtRep(bruto),
                fmtRep(tunjangan),
                fmtRep(potongan),
                fmtRep(pph21),
                fmtRep(neto),
                fmtRep(dibayar),
                fmtRep(sisa),
            )
        }
        val totalBruto = baris.sumOf { it.bruto ?: 0.0 }
        val totalTunjangan = baris.sumOf { it.tunjangan ?: 0.0 }
        val totalPotongan = baris.sumOf { it.potongan ?: 0.0 }
        val totalPph = baris.sumOf { it.pph21 ?: 0.0 }
        val totalNeto = baris.sumOf { it.neto ?: 0.0 }
        val totalDibayar = baris.sumOf { it.dibayar ?: 0.0 }
        val totalSisa = baris.sumOf { HitungGaji.sisaGaji(it.neto ?: 0.0, it.dibayar ?: 0.0, 0.0) }
        // distinct merges equal bounds, so a single-month range gives one label instead of the
        // same text twice around " s/d ".
        val periodeLabel = listOfNotNull(
            dari7.takeIf { it.isNotBlank() },
            sampai7.takeIf { it.isNotBlank() },
        ).distinct().joinToString(" s/d ")
        // The footer has twelve entries aligned to the twelve headers, and its second cell reports
        // the row count.
        call.respond(
            BoRepData(
                success = true,
                "",
                title = "DAFTAR GAJI KARYAWAN — $namaPerusahaan — $periodeLabel",
                subtitle = "Periode: $periodeLabel",
                headers = listOf(
                    "Kode", "Nama", "NIK", "NPWP", "Jabatan",
                    "Bruto", "Tunjangan", "Potongan", "PPh 21", "Neto", "Dibayar", "Sisa",
                ),
                rows = rows,
                footers = listOf(
                    "TOTAL", "${rows.size} baris", "", "", "",
                    fmtRep(totalBruto), fmtRep(totalTunjangan), fmtRep(totalPotongan),
                    fmtRep(totalPph), fmtRep(totalNeto), fmtRep(totalDibayar), fmtRep(totalSisa),
                ),
            ),
        )
    }
}
