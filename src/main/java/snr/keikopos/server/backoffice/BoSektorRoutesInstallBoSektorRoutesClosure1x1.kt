/*
 * Handles the backoffice service-init request: it reads the email, resolves that store's tenant
 * database through RegistryService, and replies with the mechanics, the customer devices and a
 * preview of the next ticket number. A blank email ends early with 400 and an unknown tenant with
 * 404, each replying with success false.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Handler init servis sektor backoffice: mengirim daftar mekanik, device pelanggan
 * dan pratinjau nomor tiket berikutnya untuk toko milik email yang diminta.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure1x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.emailSektor(null)
            // isBlank also rejects whitespace-only input, so an email of "  " gets 400 as well.
            if (email.isBlank()) {
                // The status is set before respond so the error body goes out with 400 instead of
                // the default 200.
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoSektorServisInitResponse(false, "email wajib diisi"))
                return
            }

            val db =
                registryService.tenant(email) ?: run {
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond(BoSektorServisInitResponse(false, "Database toko tidak ditemukan"))
                    // Because run is inline, this return leaves invoke itself and not just the run
                    // block.
                    return
                }

            // associateBy keeps the last customer when two share a kode, and building the map once
            // avoids a query for each device.
            val pelangganByKode = db.customerDao().selectAllList().associateBy { it.kode }
            val mekaniks =
                db.mekanikDao().selectAll().map {
                    BoSektorMekanikRow(
                        id = it.id,
                        nama = it.nama,
                        spesialisasi = sektorBersih(it.spesialisasi),
                        tarifPerJam = it.tarifPerJam,
                    )
                }
            val devices =
                db.deviceCustomerDao().selectAll().map {
                    val cust = pelangganByKode[it.customerKode]
                    BoSektorDeviceRow(
                        id = it.id,
                        customerKode = it.customerKode,
                        customerNama = cust?.nama.orEmpty(),
                        tipeDevice = sektorBersih(it.tipeDevice),
                        merek = sektorBersih(it.merek),
                        model = sektorBersih(it.model),
                        serialNumber = sektorBersih(it.serialNumber),
                    )
                }

            val nomorTiketPreview = nomorTiketBerikutnya(db.serviceTicketDao())

            call.respond(
                BoSektorServisInitResponse(
                    success = true,
                    mekanik = mekaniks,
                    device = devices,
                    nextNo = nomorTiketPreview,
                ),
            )
        }
    }
}
