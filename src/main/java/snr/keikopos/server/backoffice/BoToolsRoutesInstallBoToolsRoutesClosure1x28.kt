/*
 * Reports the closing-books status of one store database, chosen by the email query parameter. It
 * finds the tenant database, reads the last closed period and builds a balance sheet as of now. It
 * then reconciles the AKTIVA and PASSIVA totals. A callback on the writer connection fills a
 * shared AtomicReference with the journal count. Everything is sent back as one BoTutupBukuStatus,
 * together with the period snapshots and the totals for each category.
 */
package snr.keikopos.server.backoffice

import androidx.room.useWriterConnection
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.atomic.AtomicReference
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.repository.LocalJurnalRepository
import snr.keikopos.shared.repository.LocalLaporanAkuntansiRepository
import snr.keikopos.shared.repository.SaldoAkunRepository

/**
 * Status tutup buku: periode terakhir ditutup, rekonsiliasi Aktiva-Passiva dari neraca,
 * jumlah jurnal, daftar snapshot periode.
 */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x28(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        // A missing parameter becomes an empty string, so the tenant lookup always gets a value. A
        // null result ends the request with 404.
        val email = routingContext.call.request.queryParameters["email"]?.trim() ?: ""
        val db = installBoToolsRoutesTenant(registryService, email)
            ?: return routingContext.call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))

        val saldoRepo = SaldoAkunRepository(db)
        val last = saldoRepo.getLastClosedPeriod()

        // A failed balance sheet is logged and replaced by an empty list. Then aktiva, passiva and
        // selisih all become 0, and the response still reports balance as true.
        val neraca = try {
            LocalLaporanAkuntansiRepository(
                db = db,
                saldoAkunRepo = saldoRepo,
                jurnalRepo = LocalJurnalRepository(db.jurnalHeadDao(), db.jurnalDetailDao())
            ).getNeraca(System.currentTimeMillis())
        } catch (e: Exception) {
            println("[BoTools] neraca tutup buku $email gagal: ${e.message}")
            emptyList()
        }

        val aktiva = neraca.filter { it.namaCategory.equals("AKTIVA", true) }.sumOf { it.saldo }
        val passiva = neraca.filter { it.namaCategory.equals("PASSIVA", true) }.sumOf { it.saldo }
        val selisih = aktiva - passiva
        // round goes to the nearest whole number, so a difference of 0.6 becomes 1.0 (not
        // balanced), while 0.4 becomes 0.0 (balanced).
        val selisihBulat = kotlin.math.round(selisih)

        // Jumlah jurnal dihitung di koneksi writer; hasilnya ditulis ke jumlahJurnal
        val jumlahJurnal = AtomicReference<Int?>(0)
        // A failure here is only logged, and the count keeps its starting value of 0.
        try {
            db.useWriterConnection(BoToolsRoutesInstallBoToolsRoutesClosure1x28x1(jumlahJurnal))
        } catch (e: Exception) {
            println("[BoTools] hitung jurnal tutup buku gagal: ${e.message}")
        }

        routingContext.call.respond(
            BoTutupBukuStatus(
                lastClosedBulan = last?.first,
                lastClosedTahun = last?.second,
                earliestJurnal = db.jurnalHeadDao().selectMinTanggal(),
                aktiva = aktiva,
                passiva = passiva,
                selisih = selisihBulat,
                selisihMentah = selisih,
                balance = kotlin.math.abs(selisihBulat) < 1.0,
                periode = db.periodStatusDao().selectAll().map {
                    BoPeriodeStatus(it.bulan, it.tahun, it.isClosed, it.tglTutup)
                },
                jumlahJurnal = jumlahJurnal.get() ?: 0,
                kategori = neraca.groupBy { it.namaCategory.uppercase() }
                    .map { (nama, list) ->
                        BoKategoriNeraca(nama, list.sumOf { it.saldo }, if (nama in setOf("AKTIVA", "PASSIVA")) "NERACA" else "LABA_RUGI")
                    }
                    .sortedWith(compareBy({ it.jenis != "NERACA" }, { it.nama })),
            )
        )
    }
}
