/*
 * Saves a Back Office purchase transaction, either new or edited, into the tenant store database
 * found by email. It checks the email, the tenant database, the payload and the note number in
 * turn, and each failure returns early. It then runs the write through dalamTransaksiTulis with a
 * result closure, which shares a counter of skipped stock units with this handler.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.util.concurrent.atomic.AtomicReference

import snr.keikopos.models.toModel
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Simpan satu transaksi pembelian (tambah baru atau edit) dari Back Office.
 */
internal class BoPembelianRoutesInstallBoPembelianRoutesClosure1x8(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routing: RoutingContext) {
        with(routing) {
            val email = emailPbDariCall(call)
            if (email.isBlank()) return gagalPb("email wajib diisi")
            val db = tenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                return call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            }
            val req = bodyPbAtauDefault<BoPembelianSimpanRequest>(call) ?: return gagalPb("Payload simpan tidak lengkap")
            val noTrx = req.head.noTrx?.trim().orEmpty()
            if (noTrx.isBlank()) return gagalPb("noTrx wajib diisi")
            // Saat mengedit, nomor nota tidak boleh berubah dari nomor asalnya.
            val noTrxAsal = req.noTrxAsal?.trim().orEmpty()
            // A non-empty noTrxAsal marks an edit, so its trimmed value must match the new one:
            // "A01" against "A02" is rejected, while an empty noTrxAsal means a new note.
            if (noTrxAsal.isNotEmpty() && noTrx != noTrxAsal) {
                return gagalPb("Nomor nota tidak bisa diubah saat mengedit ($noTrxAsal → $noTrx). Kembalikan nomornya, atau hapus nota ini lalu input ulang.")
            }

            // Diisi penulisan di dalam transaksi dengan jumlah unit stok yang dilewati.
            val unitDilewati = AtomicReference<Int?>(0)
            val hasil = dalamTransaksiTulis(
                db,
                BoPembelianRoutesInstallBoPembelianRoutesResultClosure1x8x1(db, noTrx, req, this, email, unitDilewati)
            )
            val (head, gagal) = hasil
            if (head == null || gagal != null) {
                // Only a failure message containing this phrase gives Conflict. Any other failure,
                // including a null head with no message, gives BadRequest with the default text.
                val status = if (gagal?.contains("sudah terpakai di tanggal lain") == true) {
                    HttpStatusCode.Conflict
                } else {
                    HttpStatusCode.BadRequest
                }
                return gagalPb(gagal ?: "Gagal menyimpan transaksi", status)
            }
            // Details are read after the transaction, using the saved head's noTrx.
            val details = db.beliDao().selectDetailsByNoTrx(head.noTrx)
            call.respond(BoPembelianSimpanResponse(true, head.noTrx, head.toModel(), details.map { it.toModel() }, unitDilewati.get() ?: 0))
        }
    }
}
