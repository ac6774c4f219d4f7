/*
 * Serves a back-office capital change report. It reads an email and a date range from the query
 * string, looks up the store's account repository, and fetches opening capital, additions,
 * deductions and closing capital. These are flattened into two-column rows for the response.
 * Missing input gets a 400 and an unknown store gets a 404, each with a gagal body.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Route handler for the capital change report ("PERUBAHAN MODAL") of a store's database.
 */
internal class BoLaporanAkuntansiRoutesInstallBoLaporanAkuntansiRoutesClosure1x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = (call.request.queryParameters["email"] ?: "").trim()
            // At most ten characters are kept, and the same cut text appears in the report
            // subtitle.
            val dari = (call.request.queryParameters["dari"] ?: "").take(10)
            val sampai = (call.request.queryParameters["sampai"] ?: "").take(10)

            // Blank dates are rejected, including whitespace-only ones.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email, dari, dan sampai wajib diisi"))
                return
            }

            val repo = akunRepo(registryService, email)
            if (repo == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagal("Database toko tidak ditemukan"))
                return
            }

            // The end bound goes through endMs, not toMs, so the two dates are converted
            // differently.
            val data = repo.getPerubahanModal(toMs(dari), endMs(sampai))

            // The first row is the opening capital, then every addition, then every deduction in
            // repository order, and the closing capital comes last. With no movements, only two
            // rows are produced.
            val rows = mutableListOf<List<String>>()
            rows.add(listOf("MODAL AWAL", fmtRep(data.modalAwal)))
            data.penambahan.forEach { rows.add(listOf("Penambahan: ${it.nama}", fmtRep(it.jumlah))) }
            data.pengurangan.forEach { rows.add(listOf("Pengurangan: ${it.nama}", fmtRep(it.jumlah))) }
            rows.add(listOf("MODAL AKHIR", fmtRep(data.modalAkhir)))

            call.respond(BoRepData(true, "", "PERUBAHAN MODAL", "Periode: $dari s/d $sampai",
                listOf("Keterangan", "Nilai"), rows = rows))
        }
    }
}
