package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Answers one purchase report per request and stops at the first failure, so every error path
 * sends a response with success false, empty dates, no summary and no rows.
 */
internal suspend fun RoutingContext.boLaporanLanjutanHandler(registryService: RegistryService) {
    val email = call.request.queryParameters["email"]?.trim().orEmpty()
    val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
    val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()

    // A parameter of only spaces counts as missing, because each value was trimmed above.
    if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            BoLanjutanPembelianBarangResponse(
                success = false,
                message = "email, dari, dan sampai wajib diisi",
                dari = "",
                sampai = "",
                ringkasan = null,
                rows = emptyList(),
            ),
        )
        return
    }

    // The store database is looked up by the email address, and an unknown email gets a 404.
    val tenantDb = registryService.getTenantDb(email)
    if (tenantDb == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(
            BoLanjutanPembelianBarangResponse(
                success = false,
                message = "Database toko tidak ditemukan",
                dari = "",
                sampai = "",
                ringkasan = null,
                rows = emptyList(),
            ),
        )
        return
    }

    // These converted bounds are used for the query and are also sent back in the success
    // response.
    val dariLengkap = awalHariLanjutan(dari)
    val sampaiLengkap = akhirHariLanjutan(sampai)
    val beliDao = tenantDb.beliDao()

    // Only purchase headers with isDeleted equal to 0 are kept.
    val heads =
        beliDao.selectHeadsByPeriod(dariLengkap, sampaiLengkap)
            .filter { it.isDeleted == 0 }

    val details =
        if (heads.isEmpty()) {
            // With no headers there is no transaction number to look up, so the detail query is
            // skipped.
            emptyList()
        } else {
            beliDao.selectDetailsByNoTrxList(heads.map { it.noTrx })
                .filter { it.isDeleted == 0 }
        }

    // Reject periods that would produce too many detail rows.
    if (details.size > 50_000) {
        // The limit applies after deleted details are dropped: 50,000 rows pass and 50,001 are
        // rejected.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            BoLanjutanPembelianBarangResponse(
                success = false,
                message = "Periode terlalu lebar (${details.size} baris). Persempit rentang tanggal.",
                dari = "",
                sampai = "",
                ringkasan = null,
                rows = emptyList(),
            ),
        )
        return
    }

    // Details are grouped by item code, and null codes all fall under the empty-string key. Groups
    // are sorted by subtotal, highest first, with ties ordered by name.
    val rows =
        details.groupBy { it.kodeBarang.orEmpty() }
            .map { (kode, baris) ->
                val contoh = baris.first()
                // Name and unit come from the first row of each group, and satuan2 is used when it
                // is not blank. jumlahNota counts distinct transaction numbers, so three lines
                // across two transactions give 2.
                BoBeliBarangRow(
                    kodeBarang = kode,
                    namaBarang = contoh.namaBarang.orEmpty(),
                    satuan =
                        contoh.satuan2?.takeIf { it.isNotBlank() }
                            ?: contoh.satuan.orEmpty(),
                    qty = baris.sumOf { nLanjutan(it.qty) },
                    subTotal = baris.sumOf { nLanjutan(it.subTotal) },
                    disc = baris.sumOf { nLanjutan(it.subDiscount) },
                    jumlahNota = baris.map { it.noTrx }.distinct().size,
                )
            }
            .sortedWith(
                compareByDescending<BoBeliBarangRow> { nLanjutan(it.subTotal) }
                    .thenBy { it.namaBarang },
            )

    // The summary is computed from the headers, not from the grouped detail rows.
    call.respond(
        BoLanjutanPembelianBarangResponse(
            success = true,
            message = "",
            dari = dariLengkap,
            sampai = sampaiLengkap,
            ringkasan = hitungRingkasanBeli(heads),
            rows = rows,
        ),
    )
}
