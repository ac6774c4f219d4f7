/*
 * Serves a purchase report for a date range, grouped per supplier. The handler reads the email,
 * dari and sampai query parameters and finds the tenant database for that email. It loads the
 * purchase heads for the period that are not marked deleted, sums them per supplier and sorts the
 * groups by total. Every failure goes through gagal, which sends an unsuccessful, empty response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

suspend fun boLaporanLanjutanHandler(
    registryService: RegistryService,
    routing: RoutingContext
) {
    val email = routing.call.request.queryParameters["email"]?.trim().orEmpty()
    val dari = routing.call.request.queryParameters["dari"]?.trim().orEmpty()
    val sampai = routing.call.request.queryParameters["sampai"]?.trim().orEmpty()

    // All three parameters are required, and because they were trimmed, whitespace-only values
    // also count as missing.
    if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
        gagal(routing, HttpStatusCode.BadRequest, "email, dari, dan sampai wajib diisi")
        return
    }

    // The return inside run leaves the whole handler after the 404 response, so no code below runs
    // without a database.
    val database = registryService.getTenantDb(email) ?: run {
        gagal(routing, HttpStatusCode.NotFound, "Database toko tidak ditemukan")
        return
    }

    val dariLengkap = awalHariLanjutan(dari)
    val sampaiLengkap = akhirHariLanjutan(sampai)
    // This one filtered list feeds both the supplier rows and hitungRingkasanBeli, so the summary
    // and the rows cover the same purchases.
    val data = database.beliDao().selectHeadsByPeriod(dariLengkap, sampaiLengkap)
        .filter { it.isDeleted == 0 }

    // Purchases without a supplier code are collected under one placeholder group
    val rows = data.groupBy { it.supplier.orEmpty().trim().ifBlank { "(Tanpa Supplier)" } }
        .map { (kode, daftar) ->
            BoBeliSupplierRow(
                supplier = kode,
                namaSupplier = daftar.firstOrNull()?.namaSupplier?.trim().orEmpty().ifBlank { kode },
                jumlahNota = daftar.size,
                total = daftar.sumOf { it.total.nLanjutan() },
                tunai = daftar.sumOf { it.tunai.nLanjutan() },
                nonTunai = daftar.sumOf { it.nonTunai.nLanjutan() },
                sisa = daftar.sumOf { it.sisa.nLanjutan() }
            )
        }
        .sortedByDescending { it.total }

    routing.call.respond(
        BoLanjutanPembelianSupplierResponse(
            success = true,
            message = "",
            dari = dariLengkap,
            sampai = sampaiLengkap,
            ringkasan = hitungRingkasanBeli(data),
            rows = rows
        )
    )
}

private suspend fun gagal(
    routing: RoutingContext,
    kode: HttpStatusCode,
    pesan: String
) {
    // The status is set before respond, because otherwise the error body would be sent with the
    // default 200 status.
    routing.call.response.status(kode)
    routing.call.respond(BoLanjutanPembelianSupplierResponse(false, pesan, "", "", null, emptyList()))
}
