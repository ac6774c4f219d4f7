/*
 * Corrects the fee recorded when a production order (SPK) result was received, on request from the
 * backoffice. The body is decoded and checked, then the tenant database, the SPK and its active
 * result are loaded. A new fee below what is already paid plus partner claims is rejected. The
 * write runs in one transaction, and its outcome decides the response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Koreksi biaya terima SPK dari backoffice.
 */
suspend fun RoutingContext.boSektorKoreksiTerima(registryService: RegistryService) {
    val body = bodySektor(call) { boSektorJson.decodeFromString<BoSektorSpkAksiRequest>(it) }
    if (body == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(BoSektorSimpanResponse(false, "Body koreksi terima tidak valid"))
        return
    }

    // Every early exit returns through this, so each rejection sends the chosen status with a
    // false result and the message.
    suspend fun gagal(message: String, http: HttpStatusCode = HttpStatusCode.BadRequest) {
        call.response.status(http)
        call.respond(BoSektorSimpanResponse(false, message))
    }

    val email = emailSektor(call, body.email)
    if (email.isBlank()) return gagal("email wajib diisi")
    val noSpk = body.noSpk.trim()
    val idHasil = sektorBersih(body.idHasil)
    if (noSpk.isEmpty() || idHasil.isEmpty()) return gagal("noSpk dan idHasil wajib diisi")

    val db = tenant(registryService, email)
        ?: return gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
    val dao = db.productionOrderDao()

    val spk = dao.selectByNoSpk(noSpk)
        ?: return gagal("SPK $noSpk tidak ditemukan", HttpStatusCode.NotFound)
    if (!boSpkBisaTerima(spk)) return gagal("Koreksi tidak diizinkan untuk SPK ini")

    val hasilLama = db.productionResultDao().selectById(idHasil)
        ?: return gagal("Hasil tidak ditemukan", HttpStatusCode.NotFound)
    // Rejects a result that belongs to another SPK or is soft-deleted.
    if (hasilLama.noSpk != noSpk || hasilLama.isDeleted != 0) {
        return gagal("Hasil tidak aktif untuk SPK ini")
    }
    val feeBaru = body.feeBaru
    // For example, jasaDibayar 300 and klaimRekanan 200 require feeBaru of at least 500.
    if (feeBaru < spk.jasaDibayar + spk.klaimRekanan) {
        return gagal("Fee baru tidak boleh lebih kecil dari jasa dibayar + klaim rekanan")
    }

    // One shared version for both rows: the current time, unless either row's version plus one is
    // larger, so it always exceeds both stored versions.
    val versiSama = maxOf(
        System.currentTimeMillis(),
        maxOf(spk.rowVersion + 1, hasilLama.rowVersion + 1),
    )
    val isSynced = RegistryService.isSyncedMasukHost(email)
    // A blank user id falls back to "BO".
    val userId = sektorBersih(body.userId).ifBlank { "BO" }
    val waktu = body.tanggal ?: System.currentTimeMillis()

    // Hasil null berarti transaksi berhasil; selain itu berisi pesan kegagalan.
    val gagalPos = dalamTransaksiTulis(
        db,
        BoSektorRoutesInstallBoSektorRoutesPesanClosure3x20x1(
            body, hasilLama, db, versiSama, isSynced, noSpk, waktu, userId, idHasil, spk,
        ),
    )

    // A null result means the transaction succeeded.
    if (gagalPos == null) {
        call.respond(BoSektorSimpanResponse(true, "Biaya terima SPK $noSpk dikoreksi", spk.id, noSpk))
    } else {
        gagal(gagalPos.toString())
    }
}
