/*
 * Answers a paged SPK list. All production orders and all rekanan are loaded, filtered in memory
 * by status and keyword, sliced to one page, and mapped to rows carrying the rekanan name.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** GET spk/riwayat: daftar SPK toko, disaring status dan kata kunci, per halaman. */
internal class BoSektorRoutesInstallBoSektorRoutesClosure3x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A local helper that resolves the tenant database through the registry.
            suspend fun tenant(email: String) = registryService.tenantDatabase(email)
            val email = emailSektor(call, null)
            val q = call.request.queryParameters["q"]?.trim() ?: ""
            val status = call.request.queryParameters["status"]?.trim() ?: ""
            // page defaults to 1 and is at least 1; pageSize defaults to 50 and is clamped to
            // 1..200, so 500 becomes 200 and 0 becomes 1.
            val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            val pageSize = (call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50).coerceIn(1, 200)

            // Failure replies keep the list shape, with total 0, an empty list and the clamped
            // page values.
            suspend fun gagal(message: String, http: HttpStatusCode) {
                call.respond(http, BoSektorSpkListResponse(false, message, 0, page, pageSize, emptyList()))
            }

            // `return gagal(...)` sends the error and leaves invoke because gagal returns Unit.
            if (email.isBlank()) return gagal("email wajib diisi", HttpStatusCode.BadRequest)
            val db = tenant(email)
                ?: return gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)

            // selectAfter(0L) loads every order, and no isDeleted filter is applied here; the flag
            // travels in each row.
            val semua = db.productionOrderDao().selectAfter(0L)
            // Indexing rekanan by id gives one lookup per order for both the keyword match and the
            // display name.
            val rekananById = db.rekananDao().selectAllList().associateBy { it.id }

            // A blank status or q matches everything; status must match exactly, ignoring case,
            // and q matches a substring, ignoring case, of noSpk, kodeProduk, keterangan, noNota
            // or the rekanan name.
            val tersaring = semua.filter { p ->
                (status.isBlank() || p.status.equals(status, true)) &&
                (q.isBlank() || p.noSpk.contains(q, true) || p.kodeProduk.contains(q, true) ||
                    sektorBersih(p.keterangan).contains(q, true) || sektorBersih(p.noNota).contains(q, true) ||
                    (p.rekananId?.let { rekananById[it]?.nama?.contains(q, true) } == true))
            }
            // total counts all filtered rows before paging, so the client can compute the page
            // count.
            val total = tersaring.size
            // With page 3 and pageSize 50, dari is 100 and the slice is rows 100..149; a page past
            // the end yields an empty list but keeps total.
            val dari = ((page - 1) * pageSize).coerceAtLeast(0)
            val items = if (dari >= tersaring.size) emptyList() else tersaring.subList(dari, minOf(dari + pageSize, tersaring.size))

            // Nullable text goes through sektorBersih, and rekananNama is empty when the id is
            // null or unknown.
            val rows = items.map { p ->
                BoSektorSpkRow(
                    id = p.id, noSpk = p.noSpk, tanggal = sektorBersih(p.tanggal), kodeProduk = p.kodeProduk,
                    qtyRencana = p.qtyRencana, qtySelesai = p.qtySelesai, qtyGagal = p.qtyGagal,
                    status = p.status, lokasi = sektorBersih(p.lokasi), keterangan = sektorBersih(p.keterangan),
                    tglMulai = sektorBersih(p.tglMulai), tglSelesai = sektorBersih(p.tglSelesai), tipeProduksi = p.tipeProduksi,
                    rekananId = sektorBersih(p.rekananId), rekananNama = p.rekananId?.let { rekananById[it]?.nama } ?: "",
                    tglKirim = sektorBersih(p.tglKirim), noNota = sektorBersih(p.noNota), nilaiNota = p.nilaiNota,
                    feeRekanan = p.feeRekanan, jasaDibayar = p.jasaDibayar, klaimRekanan = p.klaimRekanan,
                    isDeleted = p.isDeleted
                )
            }
            call.respond(BoSektorSpkListResponse(true, "", total, page, pageSize, rows))
        }
    }
}
