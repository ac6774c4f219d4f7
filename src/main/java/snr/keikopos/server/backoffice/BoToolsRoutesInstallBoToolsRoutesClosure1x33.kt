/*
 * Audits the journal entries of one store database for a date period and responds with totals and
 * the problems it finds. The store database is found from the email query parameter. Journal heads
 * and detail rows are loaded for the same bounds, and debit, credit and row count are summed per
 * head. Heads without details, heads whose debit and credit differ by at least 0.01, and account
 * codes missing from the account table are reported, largest first.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import kotlin.math.abs
import snr.keikopos.server.RegistryService

internal class BoToolsRoutesInstallBoToolsRoutesClosure1x33(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val sekarang = LocalDate.now()
            // When "dari" is absent, the first day of the current month is passed as the fallback;
            // "sampai" falls back to today.
            val dari = tanggalKirim(call.request.queryParameters["dari"], sekarang.withDayOfMonth(1))
            val sampai = tanggalKirim(call.request.queryParameters["sampai"], sekarang)

            // A null tenant ends the request with 404 before any query runs.
            val db = tenant(registryService, email) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }

            // Heads and details are both queried with these two bounds, so every detail row
            // belongs to the same period as its head.
            val awalPeriode = "$dari 00:00:00"
            val akhirPeriode = akhirHari(sampai)
            val header = db.jurnalHeadDao().selectByPeriod(awalPeriode, akhirPeriode)
            val details = db.jurnalDetailDao().selectPeriode(awalPeriode, akhirPeriode)
            // Per journal head: [total debet, total kredit, number of detail rows]
            val debitKredit = HashMap<Any, DoubleArray>(header.size)

            details.forEach { detail ->
                val agregat = debitKredit.getOrPut(detail.headId) { DoubleArray(3) }
                agregat[0] += detail.debet
                agregat[1] += detail.kredit
                agregat[2] += 1.0
            }

            val akunAktif = db.akunDao().selectAllList()
                .mapNotNull { it.kodeAkun }
                .toHashSet()
            // Number of detail rows per account code
            val perKode = HashMap<String, Int>()
            for (detail in details) {
                // Null or blank codes are skipped, so they never count as invalid accounts.
                val kode = detail.kodeAkun?.trim().orEmpty()
                if (kode.isNotEmpty()) {
                    perKode[kode] = (perKode[kode] ?: 0) + 1
                }
            }
            // Codes used by details but absent from the account table, e.g. a code in 3 rows
            // becomes BoAkunInvalid(code, 3).
            val akunInvalid = perKode
                .filterKeys { !akunAktif.contains(it) }
                .map { BoAkunInvalid(it.key, it.value) }
                .sortedByDescending { it.jumlahBaris }

            var totalDebet = 0.0
            var totalKredit = 0.0
            var headerTanpaDetail = 0
            val tidakBalance = mutableListOf<BoJurnalTidakBalance>()

            header.forEach { head ->
                val agregat = debitKredit[head.id]
                if (agregat == null) {
                    // These heads add nothing to the debit and credit totals.
                    headerTanpaDetail++
                } else {
                    totalDebet += agregat[0]
                    totalKredit += agregat[1]
                    val selisih = agregat[0] - agregat[1]
                    // The 0.01 tolerance absorbs floating-point rounding, e.g. debet 100.0 and
                    // kredit 99.995 give 0.005 and count as balanced.
                    if (abs(selisih) >= 0.01) {
                        tidakBalance += BoJurnalTidakBalance(
                            head.noTrx,
                            head.tanggal,
                            head.keterangan,
                            agregat[0],
                            agregat[1],
                            selisih,
                            agregat[2].toInt(),
                        )
                    }
                }
            }

            call.respond(
                BoAuditJurnalResponse(
                    dari = dari,
                    sampai = sampai,
                    jumlahJurnal = header.size,
                    jumlahBaris = details.size,
                    totalDebet = totalDebet,
                    totalKredit = totalKredit,
                    tidakBalance = tidakBalance.sortedByDescending { abs(it.selisih) },
                    tanpaRincian = headerTanpaDetail,
                    akunTidakDitemukan = akunInvalid.sumOf { it.jumlahBaris },
                    akunInvalid = akunInvalid,
                )
            )
        }
    }
}
