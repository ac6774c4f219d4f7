/*
 * Creates or updates a backoffice stock transfer between two locations. The request is checked,
 * the tenant database is found from the email, a transaction number is picked, and each item
 * becomes a detail row with cost and display name. A head row then carries the totals, and both
 * rows are written inside one write transaction through a closure object. Every rejection goes
 * through gagal, so each check must return right after calling it.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.TransferStockDetailEntity
import snr.keikopos.db.entities.TransferStockHeadEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Simpan transfer stok untuk backoffice.
 */
internal suspend fun RoutingContext.boTransferSimpan(registryService: RegistryService) {
    val req = call.receive<BoTransferSimpanRequest>()
    val email = req.email.trim()
    if (email.isBlank()) { gagal("email wajib diisi"); return }
    if (req.items.isEmpty()) { gagal("Belum ada barang yang ditambahkan"); return }
    val asal = tsLokasi(req.lokasiAsal)
    val tujuan = tsLokasi(req.lokasiTujuan)
    if (req.lokasiAsal.isBlank() || req.lokasiTujuan.isBlank()) {
        gagal("Pilih lokasi asal dan tujuan"); return
    }
    // Compares the values returned by tsLokasi, not the raw request strings.
    if (asal == tujuan) { gagal("Lokasi asal dan tujuan harus berbeda"); return }

    val db = tenant(registryService, email)
        ?: run { gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound); return }
    // A non-empty noTrxAsal marks an edit of an existing transfer. Without it, the number comes
    // from noTrx, or is generated for the terminal (default "K1").
    val lama = req.noTrxAsal?.trim()?.takeIf { it.isNotEmpty() }
    val noTrx = lama ?: req.noTrx?.trim()?.takeIf { it.isNotEmpty() }
        ?: nomorTransferBerikutnya(db, req.terminalId?.trim()?.takeIf { it.isNotEmpty() } ?: "K1")
    val head0 = db.transferStockDao().selectHeadByNoTrx(noTrx)
    // An edit whose number has no head row is rejected. A supplied noTrx that already exists still
    // becomes an update.
    if (lama != null && head0 == null) {
        gagal("Transfer $noTrx tidak ditemukan", HttpStatusCode.NotFound); return
    }
    val now = System.currentTimeMillis()
    // Keeps the version increasing even if the clock is behind, for example now=1000 and old
    // rowVersion=1500 gives 1501.
    val newVer = if (head0 != null) maxOf(now, head0.rowVersion + 1L) else now

    try {
        // Caches name and hpp per kodeBarang, so repeated items look up barang, deleted ones
        // included, only once.
        val hppCache = mutableMapOf<String, Pair<String?, Double?>>()
        val details = req.items.mapIndexed { index, item ->
            val kode = item.kodeBarang.trim()
            require(kode.isNotEmpty()) { "kodeBarang wajib diisi" }
            // A null or non-positive konversi counts as 1.0, so qtyInput 3 with konversi 12 stores
            // qty 36.
            val rate = item.konversi?.takeIf { it > 0 } ?: 1.0
            val qty = item.qtyInput * rate
            // Both this and require throw IllegalArgumentException, which the catch below turns
            // into a 400 reply.
            if (qty <= 0) throw IllegalArgumentException("Qty harus lebih dari 0")
            val master = hppCache.getOrPut(kode) {
                val b = db.barangDao().selectByKodeTermasukTerhapus(kode)
                b?.nama to b?.hpp
            }
            // The master hpp is passed along with the source location to get the cost stored on
            // the row.
            val hpp = tsHppAktifAsal(db, kode, asal, master.second)
            val varianId = item.varianId?.trim()?.takeIf { it.isNotEmpty() }
            val varian = varianId?.let { db.barangVarianDao().selectById(it) }
            // Values "Merah" and "XL" give " (Merah / XL)". Blank values are dropped, and with
            // none left the suffix is empty.
            val namaVarian = varian?.let { v ->
                listOfNotNull(v.nilai1?.takeIf { it.isNotBlank() }, v.nilai2?.takeIf { it.isNotBlank() })
                    .joinToString(" / ").takeIf { it.isNotBlank() }?.let { " ($it)" }
            }.orEmpty()
            val unitId = item.unitId?.trim()?.takeIf { it.isNotEmpty() }
            val unit = unitId?.let { db.barangUnitDao().selectById(it) }
            // Uses the unit name, else its barcode, in brackets, or nothing when both are blank.
            val namaUnit = unit?.let { u ->
                (u.nama ?: u.barcode)?.takeIf { it.isNotBlank() }?.let { " [$it]" }
            }.orEmpty()
            // Missing id and idx default to the 1-based position, for example "$noTrx-2" and 2.
            // namaBarang defaults to master name (or kode) plus the variant and unit suffixes.
            TransferStockDetailEntity(
                id = item.id?.trim()?.takeIf { it.isNotEmpty() } ?: "$noTrx-${index + 1}",
                idTransfer = noTrx,
                idx = item.idx ?: index + 1,
                tanggal = req.tanggal?.trim()?.takeIf { it.isNotEmpty() } ?: tsSekarang(),
                kodeBarang = kode,
                namaBarang = item.namaBarang?.takeIf { it.isNotEmpty() } ?: (master.first ?: kode) + namaVarian + namaUnit,
                hpp = hpp,
                qty = qty,
                satuan = item.satuan?.trim()?.takeIf { it.isNotEmpty() },
                satuanInput = item.satuan?.trim()?.takeIf { it.isNotEmpty() },
                konversi = rate,
                lokasiAsal = asal,
                lokasiTujuan = tujuan,
                varianId = varianId,
                noBatch = item.noBatch?.trim()?.takeIf { it.isNotEmpty() },
                unitId = unitId,
                rowVersion = now,
                rowSyncedAt = 0,
                isSynced = RegistryService.isSyncedMasukHost(email)
            )
        }
        // An update keeps the old head id and date unless a new date is sent. totalQty sums the
        // converted quantities.
        val head = TransferStockHeadEntity(
            id = head0?.id ?: noTrx,
            noTrx = noTrx,
            tanggal = req.tanggal?.trim()?.takeIf { it.isNotEmpty() } ?: head0?.tanggal ?: tsSekarang(),
            lokasiAsal = asal,
            lokasiTujuan = tujuan,
            totalQty = details.sumOf { it.qty ?: 0.0 },
            totalItem = details.size,
            keterangan = req.keterangan?.trim()?.takeIf { it.isNotEmpty() },
            userId = req.userId?.trim()?.takeIf { it.isNotEmpty() } ?: "backoffice",
            rowVersion = newVer,
            rowSyncedAt = 0,
            isSynced = RegistryService.isSyncedMasukHost(email)
        )
        // head0 is handed to the closure so the write can tell a new transfer from an existing
        // one.
        dalamTransaksiTulis(
            db,
            BoTransferStockRoutesInstallBoTransferStockRoutesClosure1x5x1(
                head0, db, noTrx, details, head, asal, now, tujuan
            )
        )
        call.respond(BoTransferSimpanResponse(
            true, if (head0 == null) "Transfer $noTrx tersimpan" else "Transfer $noTrx diperbarui", head.id, noTrx
        ))
    } catch (e: IllegalArgumentException) {
        gagal(e.message ?: "Payload transfer tidak valid")
    }
}

/**
 * Sets the status (400 unless given) before sending a body with success false.
 */
private suspend fun RoutingContext.gagal(message: String, status: HttpStatusCode = HttpStatusCode.BadRequest) {
    call.response.status(status); call.respond(BoTransferSimpanResponse(false, message))
}
