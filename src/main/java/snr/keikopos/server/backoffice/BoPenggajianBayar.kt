/*
 * Records a backoffice salary payment. It decodes the request body, rejects invalid fields with
 * 400 responses, and resolves the tenant database from the email. It then runs the save inside a
 * write transaction and reports the saved record's id and transaction number. All field validation
 * happens before the database lookup.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.*
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

internal suspend fun RoutingContext.bayarGaji(registryService: RegistryService) {
    // A null result from bodyPenggajian ends the request with 400 before any field is checked.
    val req = bodyPenggajian(call) {
        boPenggajianJson.decodeFromString<BoPenggajianBayarSimpanRequest>(it)
    } ?: return call.respond(
        HttpStatusCode.BadRequest,
        BoPenggajianSimpanResponse(false, "Payload simpan tidak lengkap")
    )

    val email = emailPenggajian(call, req.email)
    if (email.isBlank()) return call.respond(HttpStatusCode.BadRequest, BoPenggajianSimpanResponse(false, "email wajib diisi"))
    val karyawanId = req.karyawanId.trim()
    if (karyawanId.isEmpty()) return call.respond(HttpStatusCode.BadRequest, BoPenggajianSimpanResponse(false, "Pilih karyawan terlebih dahulu."))
    if (req.jumlah <= 0.0) return call.respond(HttpStatusCode.BadRequest, BoPenggajianSimpanResponse(false, "Jumlah yang dibayar harus lebih besar dari 0."))
    if (req.potongBon < 0.0) return call.respond(HttpStatusCode.BadRequest, BoPenggajianSimpanResponse(false, "Potongan kas bon tidak boleh negatif."))
    // The cash-advance deduction must lie between 0 and the paid amount, so jumlah 500000 with
    // potongBon 600000 is rejected.
    if (req.potongBon > req.jumlah) return call.respond(HttpStatusCode.BadRequest, BoPenggajianSimpanResponse(false, "Potongan kas bon tidak boleh melebihi jumlah yang dibayar."))
    val metode = req.metodeBayar.trim()
    // Only the exact trimmed value "BANK" requires a bank, and any other method passes without
    // one.
    if (metode == "BANK" && req.bank.isBlank()) return call.respond(HttpStatusCode.BadRequest, BoPenggajianSimpanResponse(false, "Pilih bank untuk pembayaran transfer."))

    val db = tenant(registryService, email)
        ?: return call.respond(HttpStatusCode.NotFound, BoPenggajianSimpanResponse(false, "Database toko tidak ditemukan"))

    val (result, error) = dalamTransaksiTulis(
        db,
        BoPenggajianRoutesInstallBoPenggajianRoutesResultClosure1x11x1(req, db, karyawanId, email, metode)
    )
    // Either a null result or a non-null error counts as failure, and the error text is shown
    // instead of the generic message when present.
    if (result == null || error != null) return call.respond(
        HttpStatusCode.BadRequest,
        BoPenggajianSimpanResponse(false, error ?: "Gagal menyimpan pembayaran gaji")
    )

    call.respond(
        BoPenggajianSimpanResponse(
            true,
            "Pembayaran gaji ${result.namaKaryawan.orEmpty()} tersimpan",
            result.id,
            result.noTrx
        )
    )
}
