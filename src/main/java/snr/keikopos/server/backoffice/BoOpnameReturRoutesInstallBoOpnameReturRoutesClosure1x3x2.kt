/*
 * Serves one purchase return looked up by transaction number, replying with its header row and
 * detail lines for the store resolved from an email. The email comes from the query string and
 * noTrx from the path. Each check that fails sets an error status, responds with a false flag, a
 * message and an empty detail list, and stops.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Implements a suspending function over RoutingContext, so an instance can be passed where such a
 * handler is expected.
 */
class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x3x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val noTrx = call.parameters["noTrx"]?.trim().orEmpty()

        // Missing parameters become empty strings through orEmpty, so they end up here too and get
        // status 400.
        if (email.isBlank() || noTrx.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(BoReturDetailResponse(false, "email dan noTrx wajib diisi", null, emptyList()))
            return
        }

        // Resolve the store's own database from the registry by the owner's email
        val cache = tenant(registryService, email)
        if (cache == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoReturDetailResponse(false, "Database toko tidak ditemukan", null, emptyList()))
            return
        }

        val row = cache.returBeliDao().selectHeadByNoTrx(noTrx)
        // A missing header means the details are never queried.
        if (row == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoReturDetailResponse(false, "Retur tidak ditemukan", null, emptyList()))
            return
        }

        val details = cache.returBeliDao().selectDetailsByNoTrxAktif(noTrx)

        // Supplier name falls back from namaSupplier to supplier, trimmed and non-blank. For
        // example, namaSupplier "  " with supplier "ABC" gives "ABC", and both blank gives "(Tanpa
        // Supplier)". A blank metodeBayar becomes "Tunai".
        call.respond(
            BoReturDetailResponse(
                true,
                "",
                BoReturRow(
                    row.noTrx,
                    row.tanggal.orEmpty(),
                    row.namaSupplier?.trim()?.takeIf { it.isNotBlank() }
                        ?: row.supplier?.trim()?.takeIf { it.isNotBlank() }
                        ?: "(Tanpa Supplier)",
                    n(row.total),
                    row.metodeBayar?.trim()?.takeIf { it.isNotBlank() } ?: "Tunai",
                    row.noFakturPotong.orEmpty(),
                    row.isDeleted
                ),
                details.map {
                    // Unit prefers satuan2 when it is non-blank (untrimmed), otherwise satuan or
                    // an empty string.
                    BoReturRincianRow(
                        it.idx,
                        it.kodeBarang.orEmpty(),
                        it.namaBarang.orEmpty(),
                        it.satuan2?.takeIf { satuan -> satuan.isNotBlank() } ?: it.satuan.orEmpty(),
                        n(it.qty),
                        n(it.harga),
                        n(it.subHarga),
                        it.isDeleted
                    )
                }
            )
        )
    }
}
