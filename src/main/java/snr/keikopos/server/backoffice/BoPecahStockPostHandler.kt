/*
 * Saves a back-office stock split, in which one source item is consumed and its value is spread
 * across several result items. The handler validates the payload, resolves the tenant database and
 * picks or generates a transaction number. It then checks source stock, derives unit costs through
 * pecahAlokasiHpp, and builds one head row plus detail rows that dalamTransaksiTulis writes. Every
 * validation failure, and any IllegalArgumentException raised while building the rows, ends in a
 * response with ok false; success returns the head id and transaction number.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.db.entities.PecahStockDetailEntity
import snr.keikopos.db.entities.PecahStockHeadEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

class BoPecahStockPostHandler(
    private val registryService: RegistryService,
) {
    suspend fun handle(call: RoutingContext) {
        // Balas gagal dengan status (default 400) dan payload ok = false
        suspend fun gagal(message: String, status: HttpStatusCode = HttpStatusCode.BadRequest) {
            call.call.respond(status, BoPecahSimpanResponse(false, message))
        }

        val req = call.call.receive<BoPecahSimpanRequest>()
        val email = req.email.trim()
        if (email.isBlank()) {
            gagal("email wajib diisi")
            return
        }
        // The parsed value is kept, but the blank check below uses the raw request field.
        val lokasi = pecahLokasi(req.lokasi)
        if (req.lokasi.isBlank()) {
            gagal("Pilih lokasi")
            return
        }
        val kodeSumber = req.kodeSumber.trim()
        if (kodeSumber.isEmpty()) {
            gagal("Pilih barang sumber dulu")
            return
        }
        if (req.qtySumber <= 0.0) {
            gagal("Qty sumber harus lebih dari 0")
            return
        }
        if (req.items.isEmpty()) {
            gagal("Belum ada barang hasil")
            return
        }
        if (req.items.any { it.qty <= 0.0 }) {
            gagal("Ada barang hasil dengan qty 0 — perbaiki dulu qty-nya")
            return
        }
        // Result codes are trimmed before comparing, so " B01" against source "B01" is still
        // rejected.
        if (req.items.any { it.kode.trim() == kodeSumber }) {
            gagal("Barang hasil tidak boleh sama dengan barang sumber")
            return
        }

        val db = tenant(registryService, email) ?: run {
            gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
            return
        }
        val noTrxAsal = req.noTrxAsal?.trim()?.takeIf { it.isNotEmpty() }
        // When noTrxAsal is given it wins and must already exist. Otherwise the number comes from
        // req.noTrx, or else from the next number for the terminal, with "K1" when no terminal is
        // sent.
        val noTrx = noTrxAsal
            ?: req.noTrx?.trim()?.takeIf { it.isNotEmpty() }
            ?: nomorPecahStockBerikutnya(db, req.terminalId?.trim()?.takeIf { it.isNotEmpty() } ?: "K1")
        // A row found through req.noTrx also turns this save into an update, without the not-found
        // check.
        val existing = db.pecahStockDao().selectHeadByNoTrx(noTrx)
        if (noTrxAsal != null && existing == null) {
            gagal("Pecah stok $noTrx tidak ditemukan", HttpStatusCode.NotFound)
            return
        }

        val now = System.currentTimeMillis()
        // Keeps versions increasing even with clock skew: a stored 1000 and a now of 900 give
        // 1001.
        val rowVersion = existing?.let { maxOf(now, it.rowVersion + 1) } ?: now

        try {
            val sumber = db.barangDao().selectByKodePreferLokasi(kodeSumber, lokasi)
                ?: throw IllegalArgumentException("Barang sumber tidak ditemukan")
            val kodeSumberStok = sumber.kode
            // If no active cost is found, the source cost is 0, and every result cost allocated
            // below becomes 0 too.
            val hppSumber = pecahHppAktif(db, kodeSumberStok, lokasi, sumber.hpp) ?: 0.0
            // Falls back to a lookup by id built by concatenation, e.g. kode "B01" and lokasi "G1"
            // give "B01G1".
            val stockSumber = db.stockDao().selectByKodeDanLokasi(kodeSumberStok, lokasi)
                ?: db.stockDao().selectById(sumber.kode + lokasi)
            val stokSumber = stockSumber?.stok ?: sumber.stok ?: 0.0
            // The check is strict, so using exactly the whole stock is allowed. The throw is
            // answered as 400 by the catch below.
            if (stokSumber < req.qtySumber) throw IllegalArgumentException("Stok sumber tidak cukup ($stokSumber)")

            // For example, qty 2 at cost 5000 gives 10000 to allocate across the results.
            val totalNilaiSumber = req.qtySumber * hppSumber
            val resolved = req.items.map { item ->
                item.copy(kode = item.kode.trim())
            }
            // Costs are indexed like resolved; a shorter list yields 0.0 through getOrElse below.
            val hppHasil = pecahAlokasiHpp(totalNilaiSumber, resolved)
            val tanggal = req.tanggal?.trim()?.takeIf { it.isNotEmpty() } ?: existing?.tanggal ?: pecahSekarang()

            // Rakit baris HEAD + DETAIL pecah stok, lalu simpan dalam satu transaksi tulis.
            val pecahId = existing?.id ?: noTrx
            // The head keeps a stored date even when the request sends a new one, while the
            // details take the new tanggal. jumlahItem counts the source line, so 3 results give
            // 4.
            val mergedHead = PecahStockHeadEntity(
                id = pecahId,
                noTrx = noTrx,
                tanggal = existing?.tanggal ?: tanggal,
                lokasi = lokasi,
                totalNilaiSumber = totalNilaiSumber,
                jumlahItem = resolved.size + 1,
                keterangan = req.keterangan?.trim()?.takeIf { it.isNotEmpty() },
                userId = req.userId?.trim()?.takeIf { it.isNotEmpty() } ?: "backoffice",
                rowVersion = rowVersion,
                rowStatus = 0,
                pendingUploadUp = RegistryService.isSyncedMasukHost(email),
            )
            val details = mutableListOf<PecahStockDetailEntity>()
            // Sequence 1 is always the source line, with id "<noTrx>-1".
            details += PecahStockDetailEntity(
                id = "$noTrx-1",
                headId = noTrx,
                seq = 1,
                jenis = "SUMBER",
                tanggal = tanggal,
                idProduk = kodeSumberStok,
                nama = sumber.nama ?: sumber.kode,
                hpp = hppSumber,
                qty = req.qtySumber,
                satuan = sumber.satuan,
                totalNilai = totalNilaiSumber,
                lokasi = lokasi,
                rowVersion = now,
                rowStatus = 0,
                pendingUploadUp = RegistryService.isSyncedMasukHost(email),
            )
            // Results take sequences 2 onward. Their name is the code and their unit is null,
            // because only codes come in the request.
            resolved.forEachIndexed { index, item ->
                details += PecahStockDetailEntity(
                    id = "$noTrx-${index + 2}",
                    headId = noTrx,
                    seq = index + 2,
                    jenis = "HASIL",
                    tanggal = tanggal,
                    idProduk = item.kode,
                    nama = item.kode,
                    hpp = hppHasil.getOrElse(index) { 0.0 },
                    qty = item.qty,
                    satuan = null,
                    totalNilai = item.qty * hppHasil.getOrElse(index) { 0.0 },
                    lokasi = lokasi,
                    rowVersion = now,
                    rowStatus = 0,
                    pendingUploadUp = RegistryService.isSyncedMasukHost(email),
                )
            }

            // Only IllegalArgumentException is caught below; any other failure from the write
            // propagates out of handle.
            dalamTransaksiTulis(db, BoPecahStockRoutesInstallBoPecahStockRoutesClosure1x5x3(existing, mergedHead, details, db))

            val message = if (existing == null) "Pecah stok $noTrx tersimpan" else "Pecah stok $noTrx diperbarui"
            // Success uses the default response status.
            call.call.respond(BoPecahSimpanResponse(true, message, mergedHead.id, noTrx))
        } catch (e: IllegalArgumentException) {
            gagal(e.message ?: "Payload pecah stok tidak valid")
        }
    }
}
