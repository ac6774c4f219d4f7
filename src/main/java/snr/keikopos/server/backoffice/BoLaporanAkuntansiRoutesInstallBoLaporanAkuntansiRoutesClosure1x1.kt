/*
 * Handles a route request that builds a balance-sheet report from the query parameters email,
 * sampai and bentuk. It finds the store's account repository by email, fetches the neraca items up
 * to the sampai point and responds with BoRepData. The staffel form lists accounts per category in
 * debit and credit columns, with a total row for each category. Any other bentuk gives the skontro
 * form: two groups split by debit side, plus a totals footer. Missing parameters give 400 and an
 * unknown store gives 404, and both return before any report is built.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanAkuntansiRoutesInstallBoLaporanAkuntansiRoutesClosure1x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email   = call.request.queryParameters["email"]?.trim() ?: ""
            // Keeps at most the first ten characters, so a longer value is cut before toMs
            // converts it.
            val sampai  = call.request.queryParameters["sampai"]?.take(10) ?: ""
            // Defaults to skontro, and only an exact "staffel" after trimming and lowercasing
            // picks the staffel branch.
            val bentuk  = (call.request.queryParameters["bentuk"] ?: "skontro").trim().lowercase()

            val items = if (email.isNotBlank() && sampai.isNotBlank()) {
                // A null repository ends invoke early with a 404 response, so items is only
                // reached with a repository.
                val repo = akunRepo(registryService, email) ?:
                           return call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan"))
                repo.getNeraca(toMs(sampai))
            } else return call.respond(HttpStatusCode.BadRequest, gagal("email dan sampai wajib diisi"))

            val sub = "Per $sampai"
            if (bentuk == "staffel") {
                val itemAll = items.filter { it.namaAkun.isNotBlank() }
                val catGroups = itemAll.groupBy { it.namaCategory }
                // AKTIVA comes first and PASSIVA second when they are present; other categories
                // follow in their order of first appearance in the items.
                val orderedCats = listOf("AKTIVA","PASSIVA").filter { catGroups.containsKey(it) } +
                    catGroups.keys.filter { it != "AKTIVA" && it != "PASSIVA" }
                var rows = mutableListOf<List<String>>()
                for (cat in orderedCats) {
                    val catItems = catGroups[cat] ?: emptyList()
                    rows.add(listOf("KATEGORI : $cat", "", "", ""))
                    var catDebet = 0.0; var catKredit = 0.0
                    for (item in catItems) {
                        // Each item adds its saldo to only one side, chosen by isDebet.
                        if (item.isDebet) catDebet += item.saldo else catKredit += item.saldo
                        rows.add(listOf(item.kodeAkun, item.namaAkun,
                            if (item.isDebet) fmtRep(item.saldo) else "",
                            if (!item.isDebet) fmtRep(item.saldo) else ""))
                    }
                    // A zero debit total shows as blank except under AKTIVA, and a zero credit
                    // total shows as blank except under PASSIVA. A PASSIVA group with only credits
                    // therefore shows a blank debit cell but always shows its credit total.
                    rows.add(listOf("", "TOTAL $cat",
                        if (catDebet == 0.0 && cat != "AKTIVA") "" else fmtRep(catDebet),
                        if (catKredit == 0.0 && cat != "PASSIVA") "" else fmtRep(catKredit)))
                }
                call.respond(BoRepData(true,"","NERACA - STAFFEL",sub,
                    listOf("Kode","Nama Akun","Debet","Kredit"), rows = rows))
            } else { // skontro
                // This split follows isDebet, not namaCategory, and both sides drop items with a
                // blank namaAkun.
                val aktiva = items.filter { it.isDebet  && it.namaAkun.isNotBlank() }
                val passiva = items.filter { !it.isDebet && it.namaAkun.isNotBlank() }
                val totalAktiva = aktiva.sumOf { it.saldo }
                val totalPassiva = passiva.sumOf { it.saldo }
                // The footer's last cell is the difference between the two totals. For example,
                // aktiva 1000 and passiva 900 give 100.
                call.respond(BoRepData(true,"","NERACA - SKONTRO",sub,
                    groups = listOf(
                        BoRepGroup(headData = listOf("AKTIVA", fmtRep(totalAktiva)),
                            detailHeaders = listOf("Kode","Nama Akun","Saldo"),
                            detailRows = aktiva.map { listOf(it.kodeAkun, it.namaAkun, fmtRep(it.saldo)) }),
                        BoRepGroup(headData = listOf("PASSIVA", fmtRep(totalPassiva)),
                            detailHeaders = listOf("Kode","Nama Akun","Saldo"),
                            detailRows = passiva.map { listOf(it.kodeAkun, it.namaAkun, fmtRep(it.saldo)) })
                    ),
                    footers = listOf("TOTAL", "Aktiva: ${fmtRep(totalAktiva)} | Passiva: ${fmtRep(totalPassiva)}", fmtRep(totalAktiva-totalPassiva))
                ))
            }
        }
    }
}
