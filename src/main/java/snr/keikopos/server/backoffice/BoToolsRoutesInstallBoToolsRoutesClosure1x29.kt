/*
 * Handles a back-office request to close an accounting period in a tenant's store database. Checks
 * run in a fixed order, and each failure responds and returns early: the confirmation word, the
 * period range, tenant lookup, period sequencing, whether the period is already closed, and
 * whether the balance sheet balances. Only after all checks pass does `tutupBuku` run. The
 * following month's stock snapshot then runs as a best-effort step.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.abs
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.repository.LocalJurnalRepository
import snr.keikopos.shared.repository.LocalLaporanAkuntansiRepository
import snr.keikopos.shared.repository.SaldoAkunRepository
import snr.keikopos.shared.stock.StockRollingHelper

/**
 * Tutup buku periode di database toko milik tenant lewat
 * [SaldoAkunRepository.tutupBuku].
 *
 * Periode HARUS yang berikutnya setelah periode terakhir yang ditutup — tidak
 * boleh melompat & tidak boleh menutup periode yang sudah ditutup.
 *
 * Setelah tutup buku, snapshot checkpoint stok awal bulan baru dibuat.
 * Kegagalan snapshot TIDAK membatalkan tutup buku.
 */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x29(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    /**
     * Input checks come before the tenant database is opened, so malformed requests never touch
     * storage.
     */
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoTutupBukuRequest>()
            // Trimming and uppercasing let inputs such as " tutup " pass the check.
            if (req.konfirmasi.trim().uppercase() != "TUTUP") {
                call.respond(
                    HttpStatusCode.BadRequest,
                    BoAksiResponse(false, "Ketik TUTUP untuk mengonfirmasi")
                )
                return
            }
            if (req.bulan !in 1..12 || req.tahun !in 2000..2100) {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Periode tidak valid"))
                return
            }
            // A null tenant lookup ends the request with 404.
            val db = tenant(registryService, req.email) ?: run {
                call.respond(
                    HttpStatusCode.NotFound,
                    BoAksiResponse(false, "Database toko tidak ditemukan")
                )
                return
            }

            val saldoRepo = SaldoAkunRepository(db)
            // When no period has been closed yet, sequencing is not enforced. Any period in range
            // may be closed, subject only to the already-closed check below.
            val last = saldoRepo.getLastClosedPeriod()
            if (last != null) {
                val expected = bulanBerikutnya(last.first, last.second)
                if (expected != (req.bulan to req.tahun)) {
                    call.respond(
                        HttpStatusCode.Conflict,
                        BoAksiResponse(
                            false,
                            "Periode berikutnya yang boleh ditutup adalah ${expected.first}/${expected.second}"
                        )
                    )
                    return
                }
            }
            // This check rejects a period that is already closed.
            if (saldoRepo.isPeriodClosed(req.bulan, req.tahun)) {
                call.respond(
                    HttpStatusCode.Conflict,
                    BoAksiResponse(false, "Periode ${req.bulan}/${req.tahun} sudah ditutup")
                )
                return
            }

            // Neraca HARUS balance sebelum ditutup.
            val neraca = try {
                // The balance sheet is read as of the current time, not as of the requested
                // period's end.
                LocalLaporanAkuntansiRepository(
                    db,
                    saldoRepo,
                    LocalJurnalRepository(db.jurnalHeadDao(), db.jurnalDetailDao())
                ).getNeraca(System.currentTimeMillis())
            } catch (e: Exception) {
                call.respond(
                    HttpStatusCode.InternalServerError,
                    BoAksiResponse(false, "Gagal membaca neraca: ${e.message}")
                )
                return
            }
            // Category names are matched case-insensitively. Rows in any other category count
            // toward neither side.
            val aktiva = neraca.filter { it.namaCategory.equals("AKTIVA", true) }.sumOf { it.saldo }
            val passiva = neraca.filter { it.namaCategory.equals("PASSIVA", true) }.sumOf { it.saldo }
            // The 0.01 tolerance absorbs Double rounding. For example, 1000.00 against 1000.004
            // passes, while 1000.00 against 1000.02 is rejected.
            if (abs(aktiva - passiva) >= 0.01) {
                call.respond(
                    HttpStatusCode.Conflict,
                    BoAksiResponse(
                        false,
                        "Neraca belum balance (Aktiva $aktiva vs Passiva $passiva) — tutup buku dibatalkan"
                    )
                )
                return
            }

            try {
                // Once this call succeeds the period counts as closed. No later step rolls it
                // back.
                saldoRepo.tutupBuku(req.bulan, req.tahun, System.currentTimeMillis())
            } catch (e: Exception) {
                call.respond(
                    HttpStatusCode.InternalServerError,
                    BoAksiResponse(false, "Gagal tutup buku: ${e.message}")
                )
                return
            }

            val (nextBulan, nextTahun) = bulanBerikutnya(req.bulan, req.tahun)
            // The date is built from the month after the closed period. For example, nextBulan 3
            // and nextTahun 2024 give "2024-03-01".
            val tglCheckpoint = "$nextTahun-${nextBulan.toString().padStart(2, '0')}-01"
            val snapshotInfo = try {
                StockRollingHelper.buatSnapshotSemuaLokasi(db, tglCheckpoint)
                "checkpoint stok dibuat"
            } catch (e: Exception) {
                // A snapshot failure is only logged to stdout. Its message is carried into the
                // success response.
                println("[BoTools] snapshot stok tutup buku ${req.bulan}/${req.tahun} dilewati: ${e.message}")
                "checkpoint stok dilewati (${e.message})"
            }
            // The response uses the default status with success true, even when the snapshot was
            // skipped.
            call.respond(
                BoAksiResponse(true, "Periode ${req.bulan}/${req.tahun} ditutup; $snapshotInfo")
            )
        }
    }
}
