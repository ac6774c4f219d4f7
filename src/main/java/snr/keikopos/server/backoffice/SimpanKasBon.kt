/*
 * Saves a kas bon for an employee by decoding the request body, checking its fields in turn,
 * finding the store's tenant from the email, and then writing the record inside a write
 * transaction. Every rejection goes through gagal, which sends success=false with a message. Each
 * check returns right after it responds, so a call gets only one response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.decodeFromString
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

internal suspend fun RoutingContext.simpanKasBon(
    registryService: RegistryService,
) {
    val payload = bodyPenggajian(call) {
        boPenggajianJson.decodeFromString<BoPenggajianKasBonSimpanRequest>(it)
    }
    if (payload == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            BoPenggajianSimpanResponse(
                success = false,
                message = "Payload simpan tidak lengkap",
            ),
        )
        return
    }

    val email = emailPenggajian(call, payload.email)
    if (email.isBlank()) {
        gagal("email wajib diisi")
        return
    }

    // The trimmed id is passed on to the transaction, so an id made only of spaces is rejected
    // here.
    val karyawanId = payload.karyawanId.trim()
    if (karyawanId.isEmpty()) {
        gagal("Pilih karyawan terlebih dahulu.")
        return
    }

    // Zero and negative amounts are rejected, for example 0.0 or -5000.0.
    if (payload.jumlah <= 0.0) {
        gagal("Jumlah kas bon harus lebih besar dari 0.")
        return
    }

    val metodeBayar = payload.metodeBayar.trim()
    // The match is exact after trimming, so only "BANK" requires a bank, and a value such as
    // "bank" does not.
    if (metodeBayar == "BANK" && payload.bank.isBlank()) {
        gagal("Pilih bank untuk kas bon transfer.")
        return
    }

    // A null tenant means no store database was found for the email, so the response is 404
    // instead of 400.
    val tenant = installBoPenggajianRoutesTenant(registryService, email)
    if (tenant == null) {
        gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
        return
    }

    // The write transaction yields the saved kas bon, or an error message.
    val (order, error) = tenant.dalamTransaksiTulis(
        BoPenggajianRoutesInstallBoPenggajianRoutesResultClosure1x7x1(
            payload,
            karyawanId,
            metodeBayar,
            email,
            tenant,
        ),
    )

    // A missing order counts as a failure even when no error is given, and a fixed message is used
    // in that case.
    if (order == null || error != null) {
        gagal(error ?: "Gagal menyimpan kas bon")
        return
    }

    call.respond(
        BoPenggajianSimpanResponse(
            success = true,
            message = "Kas bon ${order.namaKaryawan.orEmpty()} tersimpan",
            id = order.id,
            noTrx = order.noTrx,
        ),
    )
}

/**
 * The status defaults to 400 when none is passed.
 */
private suspend fun RoutingContext.gagal(
    message: String,
    status: HttpStatusCode = HttpStatusCode.BadRequest,
) {
    call.respond(
        status,
        BoPenggajianSimpanResponse(
            success = false,
            message = message,
        ),
    )
}
