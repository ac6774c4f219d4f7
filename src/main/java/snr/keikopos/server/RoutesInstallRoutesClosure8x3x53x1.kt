/*
 * Handles a customer price push for one tenant: the models become entities,
 * siapkanHargaCustomerMasuk splits them into accepted and rejected items, and only accepted items
 * are upserted before respondBatchPush answers.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.siapkanHargaCustomerMasuk
import snr.keikopos.models.BarangHargaCustomerModel
import snr.keikopos.models.toEntity

/**
 * Menerima push harga customer; jumlah item diterima dan daftar item ditolak dikirim balik ke pengirim.
 */
internal class RoutesInstallRoutesClosure8x3x53x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!

            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val list = call.receive<List<BarangHargaCustomerModel>>()
            val masukan = list.map { it.toEntity() }
            // The sync flag depends on the sender's email, while the connection flag is always
            // true in this call.
            val hasil = db.siapkanHargaCustomerMasuk(
                remoteList = masukan,
                isSyncedFromMasuk = RegistryService.isSyncedMasukHost(email),
                adaKoneksi = true,
            )

            // One timestamp is taken for the whole batch, so every accepted row gets the same
            // rowVersion.
            val sekarang = System.currentTimeMillis()
            // If nothing was accepted, the upsert is skipped, but the response is still sent with
            // a count of zero.
            if (hasil.diterima.isNotEmpty()) {
                db.barangHargaCustomerDao().upsert(
                    hasil.diterima.map { entity ->
                        entity.copy(
                            rowVersion = sekarang,
                        )
                    },
                )
            }

            call.respondBatchPush(diterima = hasil.diterima.size, ditolak = hasil.ditolak)
        }
    }
}
