/*
 * Serves the GET that prepares the journal-processing screen for one store: it reads the caller's
 * email and opens that store's database. It then returns today as the default range, the
 * processing types, broken account mappings, the PKP flag and the last automatic-journal date.
 * Each failed check answers with success false and returns.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import snr.keikopos.server.RegistryService

/**
 * GET init: jenis proses + pemetaan akun hilang + info PKP + tanggal terakhir.
 */
internal class BoProsesJurnalRoutesInstallBoProsesJurnalRoutesClosure1x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.emailPbDariCall()
            // A blank email is rejected with 400 before any database lookup.
            if (email.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, BoProsesJurnalInitResponse(false, "email wajib diisi"))
                return
            }

            val db = installBoProsesJurnalRoutesTenant(registryService, email)
            // No store database for this email gives 404.
            if (db == null) {
                call.respond(HttpStatusCode.NotFound, BoProsesJurnalInitResponse(false, "Database toko tidak ditemukan"))
                return
            }

            // ISO text, so the date filter below can compare strings.
            val today = LocalDate.now().toString()

            // Pemetaan akun hilang: connected account (fungsi proses jurnal) yang kodeAkun-nya tidak ada di CoA.
            val kodeAkunCoa = db.akunDao().selectAllList().filter { it.isDeleted == 0 }.map { it.kodeAkun }.toSet()
            // Only process-journal functions with a non-blank code count; codes of soft-deleted
            // CoA accounts are reported as missing too.
            val pemetaanHilang = db.connectedAccountDao().selectAllList()
                .filter { it.functionCode in FUNGSI_AKUN_PROSES_JURNAL && it.kodeAkun.isNotBlank() && it.kodeAkun !in kodeAkunCoa }
                .map { BoProsesJurnalPemetaanRow(it.functionCode, it.kodeAkun, it.keterangan) }

            // A missing company row or any read error turns PKP off instead of failing the
            // request.
            val pkpOn = try {
                db.perusahaanDao().getPerusahaan()?.pkp == 1
            } catch (e: Exception) {
                false
            }

            // Latest non-deleted automatic journal date before today, chosen by text comparison.
            val lastAuto = db.jurnalHeadDao().selectAllHeadList()
                .filter { it.isDeleted == 0 && it.isAuto != 0 }
                .mapNotNull { pjTanggal10(it.tanggal) }
                .filter { it < today }
                .maxOrNull()
            // The day after lastAuto, so a month end rolls into the next month; empty when none
            // exists.
            val lastSeharusnya = if (lastAuto != null) LocalDate.parse(lastAuto).plusDays(1).toString() else ""

            // Broken mappings only add a warning; success stays true.
            val pesan = if (pemetaanHilang.isEmpty()) "" else
                "${pemetaanHilang.size} pemetaan akun menunjuk akun yang tidak ada di CoA — perbaiki sebelum proses"

            call.respond(BoProsesJurnalInitResponse(
                success = true,
                message = pesan,
                defaultDari = today,
                defaultSampai = today,
                jenisTransaksi = JENIS_PROSES_JURNAL.map { (k, n) -> BoProsesJurnalJenisRow(k, n) },
                fungsiAkun = FUNGSI_AKUN_PROSES_JURNAL.sorted(),
                pemetaanHilang = pemetaanHilang,
                pkpAktif = pkpOn,
                tanggalTerakhirAuto = lastAuto ?: "",
                tanggalSeharusnya = lastSeharusnya
            ))
        }
    }
}
