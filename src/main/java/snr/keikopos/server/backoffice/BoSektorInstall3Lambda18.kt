/*
 * Records the sending of materials to a partner for a TITIP production order. The request body is
 * decoded and its email, noSpk and items are validated, the tenant database and order are looked
 * up, and the order is checked. Version, user, date and nota number are then derived and the write
 * is run in one transaction. Every failure goes through gagal, which sets the HTTP status and
 * returns a failure response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.atomic.AtomicReference
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis
import snr.keikopos.util.DateTimeUtils

internal class BoSektorInstall3Lambda18(private val registryService: RegistryService): suspend (RoutingContext) -> Unit {
    override suspend fun invoke(post: RoutingContext) {
        val call = post.call
        // When bodySektor yields null, the handler answers 400 and stops.
        val request = bodySektor(call) { decodeBody(it) } ?: run { call.response.status(HttpStatusCode.BadRequest); call.respond(BoSektorSimpanResponse(false, "Body kirim tidak valid")); return }
        val body = request
        val email = emailSektor(call, body.email).ifBlank { gagal(post, "email wajib diisi"); return }
        val noSpk = body.noSpk.trim().ifBlank { gagal(post, "noSpk wajib diisi"); return }
        // An item is kept if either quantity is positive, e.g. qtyDikirim 0 with qty 3 stays,
        // while both 0 is dropped.
        val items = body.items.filter { it.qtyDikirim > 0 || it.qty > 0 }
        if (items.isEmpty()) {
            gagal(post, "Daftar bahan kirim kosong"); return
        }
        val db = tenant(registryService, email) ?: run { gagal(post, "Database toko tidak ditemukan", HttpStatusCode.NotFound); return }
        val dao = db.productionOrderDao()
        val spk = dao.selectByNoSpk(noSpk) ?: run { gagal(post, "SPK $noSpk tidak ditemukan", HttpStatusCode.NotFound); return }
        if (spk.isDeleted != 0) {
            gagal(post, "SPK $noSpk sudah di-void"); return
        }
        if (spk.tipeProduksi != "TITIP") {
            gagal(post, "Kirim hanya untuk SPK TITIP"); return
        }
        // The new version must exceed the stored one even if the clock lags, e.g. rowVersion 5000
        // at clock 4000 gives 5001.
        val versi = kotlin.math.max(System.currentTimeMillis(), spk.rowVersion + 1L)
        val isSynced = RegistryService.isSyncedMasukHost(email)
        val userId = body.userId.sektorBersih().ifBlank { "BO" }
        val rekananNama = body.rekananNama.sektorBersih()
        val tglKirim = body.tanggal?.let { DateTimeUtils.millisKeStringTanggal(it) } ?: sektorSekarang()
        // A new nota number is generated only when the sent one is blank after sektorBersih.
        val noNotaFinal = body.noNota.sektorBersih().ifBlank { nomorNotaTitipBerikutnya(db.productionOrderDao()) }
        val adaYangDikirim = AtomicReference<Boolean?>(false)
        // null on success, otherwise the error message from the write transaction
        val hasil = db.dalamTransaksiTulis(
            BoSektorRoutesInstallBoSektorRoutesClosure3x18x1(db, items, noSpk, rekananNama, versi, isSynced, adaYangDikirim, body, spk, tglKirim, noNotaFinal)
        )
        // The success response also carries spk.id and noSpk.
        if (hasil == null) {
            call.respond(BoSektorSimpanResponse(true, "Bahan dikirim ke rekanan untuk SPK $noSpk (nota $noNotaFinal)", spk.id, noSpk))
        } else gagal(post, hasil)
    }

    /**
     * The status is set before respond so it applies to this response, with 400 as the default.
     */
    private suspend fun gagal(post: RoutingContext, message: String, http: HttpStatusCode = HttpStatusCode.BadRequest) {
        val call = post.call
        call.response.status(http)
        call.respond(BoSektorSimpanResponse(false, message))
    }

    private fun decodeBody(text: String): BoSektorSpkAksiRequest = boSektorJson.decodeFromString<BoSektorSpkAksiRequest>(text)
}
