/*
 * Saves a payroll list: the body is decoded, then email, period, rows and each row's figures are
 * checked before the tenant database is looked up. The write runs through dalamTransaksiTulis, and
 * its head or error decides the response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis
import snr.keikopos.shared.penggajian.HitungGaji

internal suspend fun RoutingContext.simpanGajiRoute(registryService: RegistryService) {
    // If the body cannot be decoded into a request, the client gets 400 and nothing else runs.
    val request = bodyPenggajian(call) {
        boPenggajianJson.decodeFromString<BoPenggajianGajiSimpanRequest>(it)
    } ?: run {
        call.respond(HttpStatusCode.BadRequest, BoPenggajianSimpanResponse(false, "Payload simpan tidak lengkap"))
        return
    }

    suspend fun gagal(message: String, status: HttpStatusCode = HttpStatusCode.BadRequest) {
        call.respond(status, BoPenggajianSimpanResponse(false, message))
    }

    val email = emailPenggajian(call, request.email)
    if (email.isBlank()) {
        gagal("email wajib diisi")
        return
    }
    // Only blank periods are rejected; the format named in the message is not checked here.
    val periode = request.periode.trim()
    if (periode.isEmpty()) {
        gagal("Periode wajib diisi (format 2026-11).")
        return
    }
    if (request.baris.isEmpty()) {
        gagal("Belum ada karyawan pada periode ini.")
        return
    }

    // Setiap baris gaji diperiksa HitungGaji; semua temuan digabung jadi satu pesan gagal.
    val temuan = request.baris.flatMap { baris ->
        HitungGaji.periksa(
            HitungGaji.Baris(
                gajiPokok = baris.gajiPokok,
                tunjangan = baris.tunjangan,
                potongan = baris.potongan,
                pph21 = baris.pph21,
            ),
        ).pesan.map { pesan -> "${baris.nama}: $pesan" }
    }
    // Each finding is prefixed with the employee name and all are joined by spaces, so two faulty
    // rows give one message like "A: x B: y".
    if (temuan.isNotEmpty()) {
        gagal(temuan.joinToString(" "))
        return
    }

    // A missing tenant answers 404 rather than 400.
    val db = registryService.tenant(email) ?: run {
        gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
        return
    }
    val (head, gagalSimpan) = dalamTransaksiTulis(
        db,
        BoPenggajianRoutesInstallBoPenggajianRoutesResultClosure1x3x1(request, periode, email, db),
    )
    // Saving fails if either the head is null or an error is returned. The generic message is used
    // when no error text exists.
    if (head == null || gagalSimpan != null) {
        gagal(gagalSimpan ?: "Gagal menyimpan daftar gaji")
        return
    }
    // Success uses the default status and returns the saved head's period, id and noTrx.
    call.respond(BoPenggajianSimpanResponse(true, "Daftar gaji ${head.periode} tersimpan", head.id, head.noTrx))
}
