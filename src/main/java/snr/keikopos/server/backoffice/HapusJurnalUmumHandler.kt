/*
 * Handles a back-office request carrying an email and a noTrx call parameter. It finds the store
 * database for that email, then runs a closure over the database and noTrx inside a write
 * transaction. Missing input answers 400, a missing database 404, and a non-null transaction
 * result 409; success answers with a success response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/** Handler POST jurnal umum: memproses `noTrx` di dalam transaksi tulis database toko. */
internal class HapusJurnalUmumHandler(private val registryService: RegistryService) {
    suspend operator fun RoutingContext.invoke() {
        val email = emailPbDariCall(call)
        // A missing parameter becomes an empty string and whitespace is trimmed, so both cases
        // fail the blank check below.
        val noTrx = call.parameters["noTrx"]?.trim().orEmpty()
        when {
            email.isBlank() -> gagal("email wajib diisi")
            noTrx.isBlank() -> gagal("noTrx wajib diisi")
            else -> {
                // The lookup runs only after both inputs pass, and a null result returns 404
                // before any transaction starts.
                val database: KeikoDatabase = tenant(registryService, email)
                    ?: return gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
                // Hasil null berarti berhasil; selain itu berisi pesan kegagalan.
                dalamTransaksiTulis(
                    database,
                    BoJurnalUmumRoutesInstallBoJurnalUmumRoutesHasilClosure1x6x1(database, noTrx),
                )?.let { gagal(it, HttpStatusCode.Conflict); return }
                call.respond(
                    BoJurnalUmumHapusResponse(
                        success = true,
                        message = "Jurnal $noTrx dipulihkan",
                    ),
                )
            }
        }
    }

    private suspend fun RoutingContext.gagal(pesan: String, status: HttpStatusCode = HttpStatusCode.BadRequest) {
        // The status is set before respond so that it goes out with the failure body.
        call.response.status(status)
        call.respond(BoJurnalUmumHapusResponse(success = false, message = pesan))
    }
}
