/*
 * Handles a backoffice edit of an existing SPK in the tenant database picked by email. invoke
 * decodes and checks the body, finds the tenant database, then loads the order by id or else by
 * noSpk. It rejects voided orders and partner changes that boSpkBolehUbahRekanan forbids, then
 * runs the write through dalamTransaksiTulis. Each failure answers with success=false, mostly
 * through gagal.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Edit SPK di backoffice. Database tenant dipilih per email.
 */
internal class BoSektorSpkEditRoute(private val registryService: RegistryService) {

    suspend operator fun invoke(context: RoutingContext) {
        // A body that cannot be read or decoded gives null, which is answered here with 400
        // directly instead of through gagal.
        val req = bodySektor(context.call) {
            boSektorJson.decodeFromString(BoSektorSpkSimpanRequest.serializer(), it)
        } ?: run {
            context.call.response.status(HttpStatusCode.BadRequest)
            context.call.respond(BoSektorSimpanResponse(success = false, message = "Payload edit tidak lengkap"))
            return
        }
        val email = emailSektor(context.call, req.email)
        if (email.isBlank()) { gagal(context, "email wajib diisi"); return }
        val idPo = sektorBersih(req.id)
        val noSpk = sektorBersih(req.noSpk)
        // At least one lookup key is needed; either alone is enough.
        if (idPo.isEmpty() && noSpk.isEmpty()) { gagal(context, "id atau noSpk wajib diisi"); return }
        val kodeProduk = sektorBersih(req.kodeProduk)
        if (kodeProduk.isEmpty()) { gagal(context, "Produk jadi wajib diisi"); return }
        // Zero and negative quantities are both rejected.
        if (req.qtyRencana <= 0.0) { gagal(context, "Qty rencana harus lebih dari 0"); return }

        val db = tenant(registryService, email)
            ?: run { gagal(context, "Database toko tidak ditemukan", HttpStatusCode.NotFound); return }

        val dao = db.productionOrderDao()
        // Pencarian id dulu, lalu noSpk (fallback). Kalau tidak ditemukan → 404.
        val lama = (if (idPo.isNotEmpty()) dao.selectById(idPo) else null)
            ?: (if (noSpk.isNotEmpty()) dao.selectByNoSpk(noSpk) else null)
            ?: run { gagal(context, "SPK tidak ditemukan", HttpStatusCode.NotFound); return }
        if (lama.isDeleted != 0) { gagal(context, "SPK sudah di-void — pulihkan dulu sebelum mengedit"); return }

        // SPK dengan hasil aktif: perubahan rekanan ditolak bila boSpkBolehUbahRekanan tidak mengizinkan.
        val tipeInput = sektorBersih(req.tipeProduksi)
        // A blank input keeps the stored value, for both type and partner. For example, an empty
        // rekananId with stored "R1" gives rekananBaru "R1", so it counts as no change.
        val tipe = tipeInput.ifBlank { lama.tipeProduksi }
        val rekananLama = sektorBersih(lama.rekananId)
        val rekananInput = sektorBersih(req.rekananId)
        val rekananBaru = rekananInput.ifBlank { rekananLama }
        // Only results that are not deleted count as processed, so an order whose results are all
        // deleted is treated as unprocessed.
        val sudahProses = db.productionResultDao().selectByNoSpk(lama.noSpk).any { it.isDeleted == 0 }
        // The rule is checked against the stored order with the requested type.
        if (!boSpkBolehUbahRekanan(lama.copy(tipeProduksi = tipe), sudahProses) && rekananBaru != rekananLama) {
            gagal(context, "SPK TITIP sudah punya hasil — rekanan tidak bisa diubah"); return
        }

        // The version is forced above the stored one even if the clock is behind. With stored 2000
        // and now 1500 it becomes 2001; with stored 1000 it becomes 1500.
        val nowMs = System.currentTimeMillis()
        // rowVersion baru selalu lebih besar dari versi yang tersimpan.
        val rowVersion = maxOf(nowMs, lama.rowVersion + 1L)
        val isSynced = RegistryService.isSyncedMasukHost(email)
        val kebutuhan = req.overhead
        // A null result means the write succeeded; anything else becomes the error message.
        val errorVoid = dalamTransaksiTulis(
            db,
            BoSektorRoutesInstallBoSektorRoutesPesanClosure3x5x1(
                db, lama, req, rekananBaru, kodeProduk, rowVersion, isSynced, tipe, kebutuhan
            )
        )
        when (errorVoid) {
            // The reply returns the stored id and noSpk of the found order, not the values sent in
            // the request.
            null -> context.call.respond(BoSektorSimpanResponse(success = true, message = "SPK ${lama.noSpk} diubah", id = lama.id, nomor = lama.noSpk))
            else -> gagal(context, errorVoid.toString())
        }
    }

    /**
     * Sets the status before responding, 400 unless the caller passes another code.
     */
    private suspend fun gagal(context: RoutingContext, message: String, http: HttpStatusCode = HttpStatusCode.BadRequest) {
        context.call.response.status(http)
        context.call.respond(BoSektorSimpanResponse(success = false, message = message))
    }
}
