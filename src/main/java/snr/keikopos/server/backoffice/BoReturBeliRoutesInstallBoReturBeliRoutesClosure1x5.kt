/*
 * Saves a purchase return (retur beli) for the store found by the caller's email. It checks the
 * input in this order: email, store database, JSON body, note number, unchanged number when
 * editing, non-empty cart, then the Potong Nota rules. Each failed check answers through gagalRb
 * and stops. Only after every check passes does it hand the request to dalamTransaksiTulis. That
 * call returns a pair: the saved record and an error message.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.decodeFromString

import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis
import snr.keikopos.shared.repository.metodePotongNota

/**
 * Serves as a suspending route handler, and its only state is the registry service used to find
 * the store database.
 */
internal class BoReturBeliRoutesInstallBoReturBeliRoutesClosure1x5(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailPbDariCall(call)
            if (email.isBlank()) { gagalRb(this, "email wajib diisi"); return }
            // A null here means the email has no store database, which is answered with 404
            // directly rather than through gagalRb.
            val db = tenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan")); return
            }
            // Body yang kosong, tidak terbaca, atau gagal di-decode dianggap tidak ada.
            val req = try {
                val text = call.receiveText()
                if (text.isBlank()) null else boRbJson.decodeFromString<BoReturBeliSimpanRequest>(text)
            } catch (e: Exception) {
                null
            } ?: run { gagalRb(this, "Payload simpan tidak lengkap"); return }

            // Trimmed, so a number of only spaces counts as blank, and the saved number has no
            // surrounding spaces.
            val noTrx = req.noTrx.trim()
            if (noTrx.isBlank()) { gagalRb(this, "noTrx wajib diisi"); return }

            // Mode edit: nomor nota tidak boleh diganti dengan nomor baru.
            val noTrxAsal = req.noTrxAsal?.trim().orEmpty()
            // An empty original number means a new note, which skips this check. When editing,
            // original "RB01" and new "RB02" would be rejected.
            if (noTrxAsal.isNotEmpty() && noTrx != noTrxAsal) {
                gagalRb(this,
                    "Nomor nota tidak bisa diubah saat mengedit ($noTrxAsal → $noTrx). Kembalikan nomornya, " +
                            "atau hapus nota ini lalu input ulang.")
                return
            }
            if (req.items.isEmpty()) { gagalRb(this, "Keranjang retur masih kosong."); return }

            // Metode Potong Nota: Nota Beli (Faktur Asal) wajib terisi.
            val metodeBayar = req.metodeBayar?.trim()
            // A whitespace-only invoice number becomes null, so it counts as missing below.
            val noFakturPotong = req.noFakturPotong?.trim()?.takeIf { it.isNotEmpty() }
            if (metodePotongNota(metodeBayar) && noFakturPotong == null) {
                gagalRb(this,
                    "Metode Potong Nota: Nota Beli (Faktur Asal) tidak boleh kosong — tekan 'Cari Faktur' " +
                            "lalu pilih nota pembelian supplier yang hutangnya dipotong."); return
            }
            // Metode Potong Nota: nominal tunai/non-tunai harus 0.
            if (metodePotongNota(metodeBayar) && (req.tunai > 0.01 || req.nonTunai > 0.01)) {
                // The 0.01 threshold lets tiny rounding leftovers such as 0.004 pass.
                gagalRb(this,
                    "Metode Potong Nota: Nominal harus kosong (tidak ada uang kembali). " +
                            "Kosongkan Nominal Tunai/Non-Tunai sebelum menyimpan."); return
            }

            // The closure gets the trimmed note number, the trimmed method and the normalized
            // invoice, not the raw request fields.
            val item = dalamTransaksiTulis(
                db,
                BoReturBeliRoutesInstallBoReturBeliRoutesResultClosure1x5x1(db, noTrx, req, metodeBayar, email, noFakturPotong)
            )
            // The save fails if no record came back or any message came back, even when a record
            // is present.
            if (item.first == null || item.second != null) {
                // Pesan gagal diteruskan apa adanya; nomor yang sudah terpakai di tanggal lain mendapat status 409.
                val msg = item.second
                gagalRb(this, msg ?: "Gagal menyimpan transaksi", when {
                    msg?.contains("sudah terpakai di tanggal lain") == true -> HttpStatusCode.Conflict
                    else -> HttpStatusCode.BadRequest
                })
                return
            }
            // Here first is known to be non-null because of the check above, and the reply returns
            // the stored note number.
            call.respond(BoReturBeliSimpanResponse(true, item.first!!.noTrx))
        }
    }
}
