package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.produksi.bolehTutupSpk
import snr.keikopos.produksi.hitungFeeTitipDariTotal
import snr.keikopos.produksi.penyelesaianJaminan
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Tutup SPK (POST).
 *
 * SPK yang sudah di-void ditolak; SPK yang sudah COMPLETED hanya dijawab sukses. SPK selain TITIP ditutup
 * langsung dalam transaksi tulis. SPK TITIP: fee rekanan dihitung dari total penjualan hasil aktif, lalu
 * gerbang [bolehTutupSpk] atas sisa utang jasa rekanan; setelah lolos, jaminan diselesaikan dan SPK
 * ditutup dalam transaksi tulis. Pesan galat dari transaksi dikembalikan sebagai BadRequest.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure3x9(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val req = call.bodySektor { boSektorJson.decodeFromString(BoSektorSpkAksiRequest.serializer(), it) }
            ?: return call.respond(
                HttpStatusCode.BadRequest, BoSektorSimpanResponse(false, "Payload tutup tidak lengkap"),
            )
        val email = call.emailSektor(req.email)
        val noSpk = req.noSpk.trim()
        if (email.isBlank() || noSpk.isEmpty()) {
            return call.respond(HttpStatusCode.BadRequest, BoSektorSimpanResponse(false, "email dan noSpk wajib diisi"))
        }
        val db = tenant(registryService, email) ?: return call.respond(
            HttpStatusCode.NotFound, BoSektorSimpanResponse(false, "Database toko tidak ditemukan"),
        )
        val spk = db.productionOrderDao().selectByNoSpk(noSpk)
            ?: return call.respond(HttpStatusCode.NotFound, BoSektorSimpanResponse(false, "SPK $noSpk tidak ditemukan"))
        if (spk.isDeleted != 0) {
            return call.respond(HttpStatusCode.BadRequest, BoSektorSimpanResponse(false, "SPK $noSpk sudah di-void"))
        }
        // A repeat close request on a completed SPK answers success without writing anything, so
        // retries do nothing.
        if (spk.status == "COMPLETED") {
            return call.respond(BoSektorSimpanResponse(true, "SPK $noSpk sudah selesai", spk.id, noSpk))
        }
        // The timestamp is kept strictly above the stored rowVersion, so the update still moves
        // the version forward when the clock lags or repeats a value.
        val now = maxOf(System.currentTimeMillis(), spk.rowVersion + 1L)
        val sync = RegistryService.isSyncedMasukHost(email)
        val uid = sektorBersih(req.userId).ifBlank { "BO" }
        // When the request has no date, the current time is used.
        val tanggal = req.tanggal ?: System.currentTimeMillis()
        if (spk.tipeProduksi != "TITIP") {
            val err = db.dalamTransaksiTulis(
                BoSektorRoutesInstallBoSektorRoutesPesanClosure3x9x2(db, spk, now, sync),
            )
            if (err == null) {
                return call.respond(BoSektorSimpanResponse(true, "SPK $noSpk ditutup", spk.id, noSpk))
            }
            return call.respond(HttpStatusCode.BadRequest, BoSektorSimpanResponse(false, err))
        }
        // Tutup titip: total penjualan dari hasil produksi aktif.
        val hasilAktif = db.productionResultDao().selectByNoSpk(noSpk)
        val totalSalesTitip = hasilAktif.sumOf { it.qty * it.hargaKesepakatan }.toDouble()
        val feeAkhir = hitungFeeTitipDariTotal(totalSalesTitip, spk.nilaiNota, req.feeKirim, req.feeAdmin)
        // Only the difference from the fee already recorded on the active results is passed on, so
        // fee that was already booked is not counted twice.
        val deltaTitipFee = feeAkhir.feeRekanan - hasilAktif.sumOf { it.feeRekanan }.toDouble()
        // Total DP dari riwayat pembayaran SPK.
        val dpUtangAkui = db.productionPaymentDao().selectByNoSpk(noSpk).filter { it.jenis == "DP" }.sumOf { it.jumlah }
        // Gerbang: sisa utang jasa rekanan harus lunas sebelum SPK boleh ditutup.
        val sisaUtangJasaTitip = (feeAkhir.feeRekanan - spk.jasaDibayar - spk.klaimRekanan).coerceAtLeast(0.0)
        if (!bolehTutupSpk(sisaUtangJasaTitip)) {
            return call.respond(
                HttpStatusCode.BadRequest,
                BoSektorSimpanResponse(false, "Tutup ditolak: sisa utang jasa rekanan ${sisaUtangJasaTitip.toLong()}"),
            )
        }
        // Sisa HPP kain: HPP bahan dikurangi HPP kain hasil aktif.
        val hppFisikRekanan = (spk.hppBahan - hasilAktif.sumOf { it.hppKain }).coerceAtLeast(0.0)
        val dep = db.productionJaminanDao().sumByNoSpk(noSpk).toDouble()
        // The zero third argument means no other amount is set against the deposit here besides
        // the remaining service debt.
        val setelan = penyelesaianJaminan(dep, sisaUtangJasaTitip, 0.0)
        // Akun pengembalian: akun terhubung dengan kode fungsi BANK.
        val akunPenutup = db.connectedAccountDao().selectByFunctionCode("BANK")?.kodeAkun.orEmpty()
        // The product of the last active result is used, and the SPK product when there are no
        // active results.
        val produkTitip = hasilAktif.lastOrNull()?.kodeProduk ?: spk.kodeProduk
        val err = db.dalamTransaksiTulis(
            BoSektorRoutesInstallBoSektorRoutesPesanClosure3x9x1(
                db, noSpk, tanggal, deltaTitipFee, dpUtangAkui, uid, spk, sync,
                hppFisikRekanan, produkTitip, setelan, akunPenutup, feeAkhir, now,
            ),
        )
        if (err == null) {
            return call.respond(BoSektorSimpanResponse(true, "SPK titip $noSpk ditutup", spk.id, noSpk))
        }
        call.respond(HttpStatusCode.BadRequest, BoSektorSimpanResponse(false, err))
    }
}
