/*
 * Serves a back-office list of supplier down-payment rows for the store tied to the caller's
 * email. It loads every history row from that store's database and filters them in memory by void
 * flag, date range and a text query. The matching rows are returned with their count. A blank
 * email or an unknown store gets a failure body through respondGagalDp.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.Locale
import snr.keikopos.server.RegistryService

internal suspend fun RoutingContext.respondBoHpDpList(registryService: RegistryService) {
    val email = emailPbDariCall(call)
    val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
    val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
    val q = call.request.queryParameters["q"]?.trim().orEmpty()
    // Only the text "true", in any letter case, turns this on; a missing or other value hides rows
    // where isDeleted is not 0.
    val includeVoid = call.request.queryParameters["includeVoid"]?.toBoolean() ?: false

    if (email.isBlank()) {
        respondGagalDp("email wajib diisi", HttpStatusCode.BadRequest)
        return
    }

    val db = tenant(registryService, email) ?: run {
        respondGagalDp("Database toko tidak ditemukan", HttpStatusCode.NotFound)
        return
    }

    // A null bound switches off that side of the date filter below.
    val dariBatas = hpMulaiHari(dari)
    val sampaiBatas = hpAkhirHari(sampai)
    val pola = q.lowercase(Locale.ROOT)

    // Every row is fetched, and then filtered here rather than in the query.
    val semua = db.uangMukaSupplierDao().selectRiwayat()
    val items = semua.asSequence()
        .filter { includeVoid || it.isDeleted == 0 }
        .filter { dariBatas == null || it.tanggal >= dariBatas }
        .filter { sampaiBatas == null || it.tanggal <= sampaiBatas }
        .filter { row ->
            pola.isEmpty() || listOf(
                row.supplier,
                row.namaSupplier.orEmpty(),
                row.noRef.orEmpty(),
                row.keterangan.orEmpty(),
            ).any { it.lowercase(Locale.ROOT).contains(pola) }
        }
        .map { row ->
            BoHpDpRow(
                id = row.id,
                supplier = row.supplier,
                namaSupplier = row.namaSupplier.orEmpty(),
                tanggal = row.tanggal,
                jumlah = row.jumlah,
                metodeBayar = row.metodeBayar,
                noRef = row.noRef.orEmpty(),
                keterangan = row.keterangan.orEmpty(),
                sudahDigunakan = row.sudahDigunakan,
                sisa = row.sisa,
                noTrx = row.noTrx.orEmpty(),
                userId = row.userId.orEmpty(),
                isDeleted = row.isDeleted,
            )
        }
        .toList()

    // The count is the number of rows after filtering, not the total loaded.
    call.respond(BoHpDpListResponse(true, "", items.size, items))
}

private suspend fun RoutingContext.respondGagalDp(message: String, status: HttpStatusCode) {
    // The status is set before respond, so the failure body goes out with this code rather than
    // 200.
    call.response.status(status)
    call.respond(BoHpDpListResponse(false, message, 0, emptyList()))
}
