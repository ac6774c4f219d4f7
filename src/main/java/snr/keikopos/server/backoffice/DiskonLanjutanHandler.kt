/*
 * Serves the advanced discount report over HTTP. It reads email, dari and sampai from the query,
 * finds the tenant database through RegistryService, loads the price overrides for the period,
 * drops deleted ones, sorts them and answers with a summary plus one row per override. Each
 * failure goes through respondGagal, which sends success=false with an HTTP status, and the
 * handler returns at once so that only one response is sent.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Laporan diskon lanjutan: daftar override harga per periode beserta
// ringkasannya.
class DiskonLanjutanHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend operator fun invoke(routingContext: RoutingContext) {
        // A missing parameter becomes an empty string, and trimming means a whitespace-only value
        // also fails the blank check below.
        val email = routingContext.call.request.queryParameters["email"]?.trim() ?: ""
        val dari = routingContext.call.request.queryParameters["dari"]?.trim() ?: ""
        val sampai = routingContext.call.request.queryParameters["sampai"]?.trim() ?: ""
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            respondGagal(routingContext, HttpStatusCode.BadRequest,
                "email, dari, dan sampai wajib diisi")
            return
        }

        // A null result means the registry has no database for this email, which gives 404.
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            respondGagal(routingContext, HttpStatusCode.NotFound, "Database toko tidak ditemukan")
            return
        }

        // These adjusted bounds are used both for the query and as dari and sampai in the
        // response.
        val dariLengkap = awalHariLanjutan(dari)
        val sampaiLengkap = akhirHariLanjutan(sampai)
        val dao = tenantDb.diskonOverrideDao()
        // Only rows with isDeleted exactly 0 are kept, so any other flag value is excluded.
        val rows = dao.selectByPeriod(dariLengkap, sampaiLengkap)
            .filter { it.isDeleted == 0 }
            .sortedWith(BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesInvokeSuspendInlinedSortedByDescendingClosure1x11x1())

        // Batas aman: laporan diambil sekaligus, persempit periode jika datanya
        // sangat banyak.
        if (rows.size > 50000) {
            // The limit counts rows after filtering, so 50001 non-deleted rows give 400 with that
            // count in the message.
            respondGagal(routingContext, HttpStatusCode.BadRequest,
                "Periode terlalu lebar (${rows.size} baris). Persempit rentang tanggal.")
            return
        }

        // No status is set here, so the default 200 applies. For an empty period, jumlahNota is 0
        // and the total of selisih is 0.0. The other four summary values are always 0.0, and a
        // null namaBarang or userId is sent as an empty string.
        routingContext.call.respond(
            BoLanjutanDiskonResponse(
                success = true,
                message = "",
                dari = dariLengkap,
                sampai = sampaiLengkap,
                ringkasan = BoRingkasLanjutan(
                    jumlahNota = rows.size,
                    total = rows.fold(0.0) { acc, override -> acc + override.selisih },
                    0.0,
                    0.0,
                    0.0,
                    0.0
                ),
                rows = rows.map { override ->
                    BoDiskonOverrideRow(
                        createdAt = override.createdAt,
                        noTrx = override.noTrx,
                        kodeBarang = override.kodeBarang,
                        namaBarang = override.namaBarang ?: "",
                        user = override.userId ?: "",
                        hargaAsli = override.hargaAsli,
                        hargaBaru = override.hargaBaru,
                        discAsli = override.discAsli,
                        discBaru = override.discBaru,
                        selisih = override.selisih,
                        alasan = override.alasan
                    )
                }
            )
        )
    }

    private suspend fun respondGagal(
        routingContext: RoutingContext,
        status: HttpStatusCode,
        pesan: String
    ) {
        // The status has to be set before respond, or the error body would go out with the default
        // status.
        routingContext.call.response.status(status)
        routingContext.call.respond(
            BoLanjutanDiskonResponse(
                success = false,
                message = pesan,
                dari = "",
                sampai = "",
                ringkasan = null,
                rows = emptyList()
            )
        )
    }
}
