package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.TempTransaksiEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Route handler called with the routing context; it holds only the registry used to find the
 * tenant database.
 */
internal class BoPembelianRoutesInstallBoPembelianRoutesClosure1x10(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailPbDariCall(call)
            // A blank email ends the request through gagalPb before any database lookup.
            if (email.isBlank()) {
                gagalPb(this, "email wajib diisi")
                return
            }
            // When tenant returns null for this email, the handler answers 404 with a failed
            // BoAksiResponse and stops.
            val db = tenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            // An empty body and a body that fails to decode both become null, so either one is
            // reported below as an incomplete payload instead of throwing.
            val req = try {
                val text = call.receiveText()
                if (text.isBlank()) {
                    null
                } else {
                    boPbJson.decodeFromString(BoPembelianTempSimpanRequest.serializer(), text)
                }
            } catch (e: Exception) {
                null
            }
            if (req == null) {
                gagalPb(this, "Payload temp tidak lengkap")
                return
            }
            // userId is required because it keys the draft: user "u1" gets the row id
            // "PEMBELIAN-u1".
            if (req.userId.isBlank()) {
                gagalPb(this, "userId wajib diisi")
                return
            }
            // Replace any existing purchase draft of this user
            db.dalamTransaksiTulis {
                // The delete and the upsert run in one write transaction, so rows of this user
                // with another id are removed too.
                db.tempTransaksiDao().deleteByJenisAndUser("PEMBELIAN", req.userId)
                db.tempTransaksiDao().upsert(
                    TempTransaksiEntity(
                        "PEMBELIAN-${req.userId}",
                        "PEMBELIAN",
                        req.noTrx,
                        req.userId,
                        req.headJson,
                        req.detailsJson,
                        req.extraJson,
                        System.currentTimeMillis()
                    )
                )
            }
            // Success is sent only after the write block returns.
            call.respond(BoAksiResponse(true, "Draft disimpan"))
        }
    }
}
