/*
 * Records a claim return against a TITIP production order (SPK) on behalf of the backoffice. The
 * handler decodes and validates the body, then resolves the tenant database from the email. It
 * checks the SPK state, that the return number is unused, and that the quantity is within what was
 * received. The write then runs inside one write transaction. Every rejection goes through gagal
 * as a false BoSektorSimpanResponse, with 400 unless a status is given.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.produksi.bagiKlaimRetur
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Backoffice mencatat retur klaim untuk SPK TITIP.
 */
internal class BoSektorSpkReturHandler(
    private val registryService: RegistryService,
) {
    suspend fun handle(routing: RoutingContext) {
        val body = bodySektor(routing.call) { boSektorJson.decodeFromString<BoSektorSpkAksiRequest>(it) }
            ?: return routing.call.respond(HttpStatusCode.BadRequest, BoSektorSimpanResponse(false, "Body retur tidak valid"))

        val email = emailSektor(routing.call, body.email)
        if (email.isBlank()) return gagal(routing, "email wajib diisi")
        val noSpk = body.noSpk.trim()
        if (noSpk.isEmpty()) return gagal(routing, "noSpk wajib diisi")
        if (body.qty <= 0) return gagal(routing, "Qty retur harus lebih dari 0")
        if (body.nilaiKlaim <= 0) return gagal(routing, "Nilai klaim harus lebih dari 0")

        val db = tenant(registryService, email) ?: return gagal(routing, "Database toko tidak ditemukan", HttpStatusCode.NotFound)
        val dao = db.productionOrderDao()
        val spk = dao.selectByNoSpk(noSpk)
            ?: return gagal(routing, "SPK $noSpk tidak ditemukan", HttpStatusCode.NotFound)
        if (spk.isDeleted != 0) return gagal(routing, "SPK $noSpk sudah di-void")
        if (spk.tipeProduksi != "TITIP") return gagal(routing, "Retur klaim hanya untuk SPK TITIP")

        val resultDao = db.productionResultDao()
        val returDao = db.productionReturnDao()
        val existingRetur = returDao.selectByNoSpk(noSpk)
        // A generated number counts the existing returns plus one, e.g. two returns on SPK-7 give
        // RTN-SPK-7-3; either way the check below rejects a number already stored.
        val noRetur = sektorBersih(body.noRetur).ifBlank { "RTN-$noSpk-${existingRetur.size + 1}" }
        if (existingRetur.any { it.noRetur == noRetur }) {
            return gagal(routing, "No retur $noRetur sudah dipakai")
        }

        // Only result rows that are not deleted count as received quantity.
        val hasilDiterima = resultDao.selectByNoSpk(noSpk).filter { it.isDeleted == 0 }.sumOf { it.qty }
        val sudahRetur = returDao.sumQtyByNoSpk(noSpk)
        // The 0.001 margin absorbs floating-point drift: with 10.0 received and 7.5 returned, 2.5
        // passes while 2.6 is refused.
        if (sudahRetur + body.qty > hasilDiterima + 0.001) {
            return gagal(routing, "Qty retur melebihi hasil yang diterima")
        }

        // The version must exceed the SPK's rowVersion even when the clock lags, e.g. rowVersion
        // 2000 at time 1500 gives 2001.
        val versi = maxOf(System.currentTimeMillis(), spk.rowVersion + 1)
        val synced = RegistryService.isSyncedMasukHost(email)
        val userId = sektorBersih(body.userId).ifBlank { "BO" }
        val tanggal = body.tanggal ?: System.currentTimeMillis()
        val returId = sektorUuid()
        val klaimSebelumnya = returDao.sumKlaimByNoSpk(noSpk)
        // Fee 1,000,000 minus 600,000 paid minus 300,000 earlier claims leaves 100,000; a negative
        // balance becomes 0.
        val sisaUtang = (spk.feeRekanan - spk.jasaDibayar - klaimSebelumnya).coerceAtLeast(0.0)
        // Only the first part of the split, the share absorbed by that balance, is passed to the
        // transaction.
        val (serapUtang) = bagiKlaimRetur(body.nilaiKlaim, sisaUtang)
        // The product code comes from the last result row the DAO returns, or from the SPK when
        // there are none.
        val kodeProduk = resultDao.selectByNoSpk(noSpk).lastOrNull()?.kodeProduk ?: spk.kodeProduk

        // Penulisan retur berjalan dalam satu transaksi; hasil bukan null berarti pesan gagal.
        val error = db.dalamTransaksiTulis(
            BoSektorRoutesInstallBoSektorRoutesPesanClosure3x13x1(
                returDao, returId, noRetur, noSpk, tanggal, spk, kodeProduk, body, userId, versi, synced, db, serapUtang,
            )
        )
        // A non-null result from the transaction is its failure message, sent as 400.
        if (error != null) return gagal(routing, error)
        routing.call.respond(BoSektorSimpanResponse(true, "Retur $noRetur dicatat untuk SPK $noSpk", spk.id, noSpk))
    }

    private suspend fun gagal(routing: RoutingContext, message: String, http: HttpStatusCode = HttpStatusCode.BadRequest) {
        routing.call.respond(http, BoSektorSimpanResponse(false, message))
    }
}
