/*
 * Answers a request for one stock opname record. It checks the email query parameter and the id
 * path parameter, finds the tenant database for that email, and loads the record by id. It
 * responds with a BoOpnameDetailResponse either way: success true and a filled row, or success
 * false with a message and a null row under status 400 or 404.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Route handler that returns a single stock opname row of a tenant's database. */
internal class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x1x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val id = call.parameters["id"]?.trim().orEmpty()
        // Values are trimmed first, so whitespace-only input counts as missing; an email of "  "
        // becomes "" and gets a 400.
        if (email.isBlank() || id.isBlank()) {
            // The status is set before respond, so the error body is sent with this code.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(BoOpnameDetailResponse(false, "email dan id wajib diisi", null))
            return
        }
        val tenantDb = tenant(registryService, email)
        if (tenantDb == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoOpnameDetailResponse(false, "Database toko tidak ditemukan", null))
            return
        }
        val entity = tenantDb.stockOpnameDao().selectById(id)
        // This 404 differs from the missing-tenant 404 only by its message.
        if (entity == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoOpnameDetailResponse(false, "Opname tidak ditemukan", null))
            return
        }
        // Nullable text columns become empty strings, and isDeleted is passed to the client rather
        // than filtered here.
        call.respond(
            BoOpnameDetailResponse(
                true,
                "",
                BoOpnameRow(
                    id = entity.id,
                    noTrx = entity.noTrx,
                    tanggal = entity.tanggal.orEmpty(),
                    kodeBarang = entity.kodeBarang,
                    namaBarang = entity.namaBarang.orEmpty(),
                    lokasi = lokasiStok(entity.lokasi),
                    sebelum = n(entity.sebelum),
                    sekarang = n(entity.sekarang),
                    selisih = n(entity.selisih),
                    hpp = n(entity.hpp),
                    subTotal = n(entity.subTotal),
                    keterangan = entity.keterangan.orEmpty(),
                    isDeleted = entity.isDeleted
                )
            )
        )
    }
}
