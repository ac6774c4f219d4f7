/*
 * Builds the balance-sheet movement report as text rows. It reads account balances for the day
 * before the period and at its end, merges the two lists, then emits an AKTIVA and a PASSIVA
 * section. Each section has a heading row, one row per account and a total row. Every row has five
 * cells to match the five headers, and each non-empty section adds one footer.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Neraca mutasi periode `dari`..`sampai`: per akun neraca saldo awal (akhir hari sebelum `dari`),
 * mutasi periode dan saldo akhir (per `sampai`), dikelompokkan AKTIVA lalu PASSIVA.
 */
internal class BoLaporanAkuntansiRoutesInstallBoLaporanAkuntansiRoutesClosure1x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            // Only the first 10 characters of each date are kept, so any trailing time part is
            // dropped before toMs.
            val dari = call.request.queryParameters["dari"]?.take(10) ?: ""
            val sampai = call.request.queryParameters["sampai"]?.take(10) ?: ""
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                return call.respond(HttpStatusCode.BadRequest, gagal("email, dari, dan sampai wajib diisi"))
            }
            val repo = akunRepo(registryService, email)
                ?: return call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan"))

            val urut = BoLaporanAkuntansiRoutesInstallBoLaporanAkuntansiRoutesInvokeSuspendInlinedSortedByClosure1x2x1()
            // Opening balances are taken 86,400,000 ms (one day) before toMs(dari). They are keyed
            // by code and name together, so two entries sharing a code but differing in name are
            // separate accounts.
            val awal = repo.getNeraca(toMs(dari) - 86_400_000L).associateBy { it.kodeAkun to it.namaAkun }
            val akhir = repo.getNeraca(toMs(sampai)).sortedWith(urut)
            // Accounts that had a balance at the start but none at the end still show, as a zero end.
            val hilang = awal.values.filter { a -> akhir.none { it.kodeAkun == a.kodeAkun && it.namaAkun == a.namaAkun } }
                .map { it.copy(saldo = 0.0) }
            val semua = (akhir + hilang).sortedWith(urut)

            val rows = mutableListOf<List<String>>()
            val footers = mutableListOf<String>()
            for (kategori in listOf("AKTIVA", "PASSIVA")) {
                // Accounts whose category is neither AKTIVA nor PASSIVA do not appear anywhere in
                // the report.
                val isi = semua.filter { it.namaCategory == kategori }
                if (isi.isEmpty()) continue
                rows.add(listOf("KATEGORI : $kategori", "", "", "", ""))
                var totAwal = 0.0
                var totAkhir = 0.0
                for (item in isi) {
                    // An account with no opening entry starts at 0, so its whole end balance
                    // counts as movement. For example, an opening of 1,000,000 and an end of
                    // 1,250,000 give a mutasi of 250,000.
                    val saldoAwal = awal[item.kodeAkun to item.namaAkun]?.saldo ?: 0.0
                    totAwal += saldoAwal
                    totAkhir += item.saldo
                    rows.add(listOf(item.kodeAkun, item.namaAkun, fmtRep(saldoAwal), fmtRep(item.saldo - saldoAwal), fmtRep(item.saldo)))
                }
                rows.add(listOf("", "TOTAL $kategori", fmtRep(totAwal), fmtRep(totAkhir - totAwal), fmtRep(totAkhir)))
                footers.add("$kategori: ${fmtRep(totAkhir)}")
            }
            call.respond(
                BoRepData(
                    true, "", "NERACA MUTASI", "Periode $dari s/d $sampai",
                    headers = listOf("Kode", "Nama Akun", "Saldo Awal", "Mutasi", "Saldo Akhir"),
                    rows = rows,
                    footers = footers,
                )
            )
        }
    }
}
