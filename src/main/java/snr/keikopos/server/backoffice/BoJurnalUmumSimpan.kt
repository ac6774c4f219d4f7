/*
 * Saves a general journal entry from a request. It decodes the body, checks the email, date and
 * detail rows in memory, then opens the tenant database to confirm each account code is in the
 * active chart of accounts before writing inside a write transaction. The cheap checks run first,
 * so the database is opened only for a complete, balanced payload. Any failure gets a response
 * with success false; success returns the new transaction number and row version.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.decodeFromString
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

internal suspend fun RoutingContext.boJurnalUmumSimpan(registryService: RegistryService) {
    val call = this.call
    val request = bodyJurnal(call) { boJurnalUmumJson.decodeFromString<BoJurnalUmumSimpanRequest>(it) }
    // A null request gets a 400 response directly rather than through gagal.
    if (request == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            BoJurnalUmumSimpanResponse(success = false, message = "Payload simpan tidak lengkap")
        )
        return
    }
    val req = request

    val email = emailJurnal(call, req.email)
    if (email.isBlank()) {
        gagal(this, "email wajib diisi")
        return
    }

    val hari = juTanggal10(req.tanggal)
    if (hari == null) {
        gagal(this, "tanggal wajib diisi (yyyy-MM-dd)")
        return
    }

    val keterangan = req.keterangan.trim()

    val rows = req.details

    // --- Validasi murni di memory (sebelum buka DB) ---
    if (rows.size < 2) {
        gagal(this, "Jurnal minimal punya 2 baris (debet & kredit)"); return
    }
    if (keterangan.isBlank()) {
        gagal(this, "Keterangan jurnal wajib diisi"); return
    }

    val totalDebet = juTotalDebet(rows)
    val totalKredit = juTotalKredit(rows)

    // Only the debit total is checked for being positive. The balance check below keeps the credit
    // total within 0.01 of it.
    if (totalDebet <= 0.0) {
        gagal(this, "Nominal jurnal harus lebih besar dari 0"); return
    }
    // Sums are floating point, so 0.01 is allowed. For example, debit 100.004 against credit 100.0
    // passes, but 100.02 against 100.0 fails.
    if (kotlin.math.abs(totalDebet - totalKredit) > 0.01) {
        gagal(this, "Tidak bisa menyimpan. Jurnal belum balance (Debet $totalDebet ≠ Kredit $totalKredit)")
        return
    }

    // forEachIndexed is inline, so each return leaves the whole handler at the first bad row,
    // counted from 1.
    rows.forEachIndexed { i, d ->
        val n = "baris ${i + 1}"
        if (d.kodeAkun.isBlank()) {
            gagal(this, "$n: kode akun wajib diisi"); return
        }
        if (d.debet < 0 || d.kredit < 0) {
            gagal(this, "$n: debet/kredit tidak boleh negatif"); return
        }
        // A row with both debit and credit positive still passes.
        if (d.debet <= 0 && d.kredit <= 0) {
            gagal(this, "$n: debet dan kredit sama-sama kosong"); return
        }
    }

    val db = tenant(registryService, email)
    if (db == null) {
        gagal(this, "Database toko tidak ditemukan", HttpStatusCode.NotFound); return
    }
    // Jangan simpan akun yang tidak ada di master CoA tenant.
    val kodeCoa = db.akunDao().selectAllList().filter { it.isDeleted == 0 }.map { it.kodeAkun }.toSet()
    // Row codes are trimmed for the lookup, but the message lists them untrimmed.
    val draft = rows.filter { it.kodeAkun.trim() !in kodeCoa }
    if (draft.isNotEmpty()) {
        gagal(this, "Akun tidak ada di daftar CoA: ${draft.joinToString(", ") { it.kodeAkun }} — perbaiki barisnya")
        return
    }

    val isSynced = RegistryService.isSyncedMasukHost(email)
    val hasil = dalamTransaksiTulis(
        db,
        BoJurnalUmumRoutesInstallBoJurnalUmumRoutesHasilClosure1x4x1(req, db, hari, rows, isSynced, totalDebet, keterangan)
    )
    val head = hasil.head
    // The 409 response uses the transaction's error text when there is one.
    if (head == null || hasil.error != null) {
        gagal(this, hasil.error ?: "Gagal menyimpan jurnal", HttpStatusCode.Conflict); return
    }

    call.respond(
        BoJurnalUmumSimpanResponse(
            success = true,
            message = "Jurnal berhasil disimpan: ${head.noTrx}",
            noTrx = head.noTrx,
            rowVersion = head.rowVersion
        )
    )
}

private suspend fun gagal(
    ctx: RoutingContext,
    message: String,
    status: HttpStatusCode = HttpStatusCode.BadRequest
) {
    ctx.call.respond(status, BoJurnalUmumSimpanResponse(success = false, message = message))
}
