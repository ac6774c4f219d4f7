/*
 * Serves a cash-flow report request. It reads email, dari and sampai from the query string,
 * answers 400 if any is blank and 404 if akunRepo finds no repository for the email. Otherwise it
 * asks the repository for the cash flow between the converted bounds. The result becomes three
 * sections with item rows, then three summary lines, sent back as BoRepData.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.repository.ArusKasItem

// Cash-flow report for the store of `email` over the period dari..sampai
internal class BoLaporanAkuntansiRoutesInstallBoLaporanAkuntansiRoutesClosure1x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email  = call.request.queryParameters["email"]?.trim().orEmpty()
        // Values longer than ten characters are cut to their first ten, both for the time
        // conversion and for the subtitle.
        val dari   = call.request.queryParameters["dari"]?.take(10).orEmpty()
        val sampai = call.request.queryParameters["sampai"]?.take(10).orEmpty()
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            // Each failure path sets the status, responds and returns, so no later step runs.
            call.response.status(HttpStatusCode.BadRequest); call.respond(gagal("email, dari, dan sampai wajib diisi")); return
        }
        val repo = akunRepo(registryService, email) ?: run {
            call.response.status(HttpStatusCode.NotFound); call.respond(gagal("Database toko tidak ditemukan")); return
        }
        val d = repo.getArusKas(toMs(dari), endMs(sampai))

        val groups = buildList {
            // Appends one group whose head is the section title and its formatted total, with one
            // row per item name and amount.
            fun tambah(judul: String, items: List<ArusKasItem>, total: Double) {
                add(BoRepGroup(
                    headData  = listOf(judul, fmtRep(total)),
                    detailHeaders = listOf("Nama", "Nominal"),
                    detailRows    = items.map { listOf(it.nama, fmtRep(it.jumlah)) },
                ))
            }
            tambah("ARUS KAS OPERASI", d.operasi, d.totalOperasi)
            tambah("ARUS KAS INVESTASI", d.investasi, d.totalInvestasi)
            tambah("ARUS KAS PENDANAAN", d.pendanaan, d.totalPendanaan)
            // Summary lines use blank headers and no detail rows, so only their head values carry
            // data.
            add(BoRepGroup(headData = listOf("KENAIKAN (PENURUNAN) KAS BERSIH", fmtRep(d.kenaikanBersih)), detailHeaders = listOf("",""), detailRows = emptyList()))
            add(BoRepGroup(headData = listOf("KAS AWAL", fmtRep(d.kasAwal)), detailHeaders = listOf("",""), detailRows = emptyList()))
            add(BoRepGroup(headData = listOf("KAS AKHIR", fmtRep(d.kasAkhir)), detailHeaders = listOf("",""), detailRows = emptyList()))
        }
        call.respond(BoRepData(success = true, "", title = "LAPORAN ARUS KAS",
            subtitle = "Periode: $dari s/d $sampai", groups = groups))
    }
}
