/*
 * Builds a yearly PPh 21 withholding report for one tenant as a route handler. The tenant database
 * is found by the email query parameter, and the year comes from the first four characters of
 * sampai. Payroll headers for that year are loaded, then their non-deleted detail lines. Bruto and
 * PPh are summed per employee per month. The response is a BoRepData table sorted by name and
 * month, with a totals footer.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x11(
    private val registryService: RegistryService,
    private val namaBulan: List<String>
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(ctx: RoutingContext) {
        val email = ctx.call.request.queryParameters["email"]?.trim().orEmpty()
        val dari = ctx.call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = ctx.call.request.queryParameters["sampai"]?.trim().orEmpty()

        // Parameters are trimmed and turned into empty strings if absent, so a missing or
        // whitespace-only value is rejected here with 400.
        if (email.isBlank() || sampai.isBlank()) {
            ctx.call.respond(HttpStatusCode.BadRequest, gagal("email dan sampai wajib diisi"))
            return
        }

        val tenantDb = registryService.getTenantDb(email) ?: run {
            ctx.call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan"))
            return
        }

        // For example, "2024-03-31" gives "2024"; sampai is non-blank, so this is never empty.
        val tahun = sampai.take(4)

        val perusahaan = tenantDb.perusahaanDao().getPerusahaan()
        val namaPerusahaan = perusahaan?.naPer.orEmpty()

        val allGaji = tenantDb.gajiDao().selectAllList()
        val gajiFiltered = allGaji.filter { h ->
            tahun.isEmpty() || h.periode.trim().startsWith(tahun)
        }

        // Issues one detail query per matching header and keeps only lines whose isDeleted is 0.
        val allDetails = gajiFiltered.flatMap { h ->
            tenantDb.gajiDao().selectDetailByNoTrx(h.noTrx).filter { it.isDeleted == 0 }
        }

        data class Grup(
            val karyawanId: String,
            val nama: String,
            val nik: String,
            val npwp: String,
            val label: String,
            val urut: String,
            var bruto: Double,
            var pph: Double
        )

        // One group per employee and month (first 7 chars of the date)
        val grouped = linkedMapOf<String, Grup>()
        for (d in allDetails) {
            /**
             * For example, "2024-03-15" gives "2024-03", which is both part of the group key and
             * the month sort key; a null date gives "".
             */
            val urut = (d.tanggal ?: "").trim().take(7)
            val key = "${d.karyawanId ?: ""}|$urut"
            val existing = grouped[key]
            if (existing != null) {
                existing.bruto += d.bruto ?: 0.0
                existing.pph += d.pph21 ?: 0.0
            } else {
                // The first detail seen fixes the name, NIK, NPWP and label for the group; a
                // missing NIK or NPWP is shown as "-".
                grouped[key] = Grup(
                    karyawanId = d.karyawanId ?: "",
                    nama = d.namaKaryawan ?: "",
                    nik = d.nik ?: "-",
                    npwp = d.npwp ?: "-",
                    label = labelPeriodeGaji(namaBulan, d.tanggal).orEmpty(),
                    urut = urut,
                    bruto = d.bruto ?: 0.0,
                    pph = d.pph21 ?: 0.0
                )
            }
        }

        // Sorts by name ignoring case, then by the "yyyy-MM" text, which sorts months in date
        // order.
        val sorted = grouped.values.sortedWith(compareBy({ it.nama.lowercase() }, { it.urut }))

        val rows = sorted.map { g ->
            listOf(g.karyawanId, g.nama, g.nik, g.npwp, g.label, fmtRep(g.bruto), fmtRep(g.pph))
        }

        val periode = tahun.ifEmpty { "-" }

        ctx.call.respond(
            BoRepData(
                true,
                "",
                title = "BUKTI POTONG PPh 21 — $namaPerusahaan — $periode",
                subtitle = "Periode: $periode",
                headers = listOf("Kode", "Nama", "NIK", "NPWP", "Periode", "Bruto", "PPh 21 Dipotong"),
                rows = rows,
                footers = listOf("TOTAL", "", "", "", "", fmtRep(sorted.sumOf { it.bruto }), fmtRep(sorted.sumOf { it.pph }))
            )
        )
    }
}
