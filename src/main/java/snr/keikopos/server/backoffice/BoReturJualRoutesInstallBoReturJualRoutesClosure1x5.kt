package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.util.concurrent.atomic.AtomicReference

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis
import snr.keikopos.shared.repository.metodePotongNota

/** Simpan transaksi retur penjualan (Transaksi Retur Jual). Validasi payload, tulis dalam satu
 *  transaksi atomik, lalu saldo customer (baru dan lama bila diganti) diperbarui.
 *  No. Nota (noTrx) tidak boleh diubah di mode edit. */
internal class BoReturJualRoutesInstallBoReturJualRoutesClosure1x5(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) = with(context) {
        val email = emailPbDariCall(call)
        if (email.isBlank()) { gagalRj(this, "email wajib diisi"); return }
        // A missing tenant database returns 404, unlike the other validation failures.
        val db: KeikoDatabase = tenant(registryService, email) ?: run {
            call.response.status(HttpStatusCode.NotFound); call.respond(BoAksiResponse(false, "Database toko tidak ditemukan")); return
        }
        // Payload kosong atau gagal di-decode dianggap null
        val req = try {
            val teks = call.receiveText()
            if (teks.isBlank()) null else boRjJson.decodeFromString(BoReturJualSimpanRequest.serializer(), teks)
        } catch (e: Exception) {
            null
        }
        if (req == null) { gagalRj(this, "Payload simpan tidak lengkap"); return }
        val noTrx = req.noTrx.trim()
        if (noTrx.isBlank()) { gagalRj(this, "noTrx wajib diisi"); return }
        val noTrxAsal = req.noTrxAsal?.trim().orEmpty()
        // Nomor nota dilarang berubah saat edit
        if (noTrxAsal.isNotEmpty() && noTrx != noTrxAsal) {
            gagalRj(this, "Nomor nota tidak bisa diubah saat mengedit ($noTrxAsal → $noTrx). Kembalikan nomornya, atau hapus nota ini lalu input ulang.")
            return
        }
        if (req.items.isEmpty()) { gagalRj(this, "Keranjang retur masih kosong."); return }

        // Guard: Potong Nota (dan variannya) WAJIB ada Nota Jual (sumber piutang) + Nominal KOSONG (tanpa uang).
        val metodeBayar = req.metodeBayar?.trim()
        // A blank faktur becomes null, so whitespace alone fails the Potong Nota check below.
        val noFakturPotong = req.noFakturPotong?.trim()?.ifEmpty { null }
        if (metodePotongNota(metodeBayar) && noFakturPotong == null) {
            gagalRj(this, "Metode Potong Nota: Nota Jual (Faktur Asal) tidak boleh kosong — tekan 'Cari Faktur' lalu pilih nota penjualan customer yang piutangnya dipotong.")
            return
        }
        // Amounts up to 0.01 count as empty, so rounding leftovers in tunai or nonTunai do not
        // block a Potong Nota save.
        if (metodePotongNota(metodeBayar) && (req.tunai > 0.01 || req.nonTunai > 0.01)) {
            gagalRj(this, "Metode Potong Nota: Nominal harus kosong (tidak ada uang kembali). Kosongkan Nominal Tunai/Non-Tunai sebelum menyimpan.")
            return
        }

        // Starts as "" rather than null so an empty value means no old customer was recorded; the
        // transaction closure overwrites it, and it is read only after the transaction returns.
        val customerSebelumEdit = AtomicReference<String?>("")    // diisi di dalam transaksi, untuk refresh saldo customer lama
        val (head, gagal) = dalamTransaksiTulis(
            db,
            BoReturJualRoutesInstallBoReturJualRoutesResultClosure1x5x1(
                db, noTrx, req, metodeBayar, customerSebelumEdit, email, noFakturPotong,
            ),
        )
        // A null head is treated as failure even when no message came back, so the response falls
        // back to "Gagal menyimpan transaksi".
        if (head == null || gagal != null) {
            // Konflik "sudah terpakai di tanggal lain" → 409; gagal lain → 400.
            val status = if (gagal?.contains("sudah terpakai di tanggal lain") == true) HttpStatusCode.Conflict else HttpStatusCode.BadRequest
            gagalRj(this, gagal ?: "Gagal menyimpan transaksi", status); return
        }
        // Saldo baru + saldo lama customer (kalau diganti), di luar transaksi tulis.
        perbaruiSaldoCustomerRj(db, head.customer)
        val customerLama = customerSebelumEdit.get()
        // The old customer's balance is refreshed only when it differs from the new one after
        // trimming, so an unchanged customer is not recalculated twice.
        if (!customerLama.isNullOrEmpty() && customerLama != head.customer?.trim()) {
            perbaruiSaldoCustomerRj(db, customerLama)
        }
        call.respond(BoReturJualSimpanResponse(ok = true, noTrx = head.noTrx))
    }
}
