/*
 * Handles a back-office request to top up a store's PPOB balance. It reads a deposit form, finds
 * the store database by the form's email, checks that the PPOB credentials exist and are verified,
 * validates the bank choice and amount, then asks the provider to create the deposit. Each
 * rejection sets an HTTP status, responds with berhasil = false and a message, and returns, so
 * later checks never run. On success the provider result's fields are copied one-to-one into the
 * response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.ppob.KredensialPpob
import snr.keikopos.shared.ppob.ServerPulsaPpobProvider

/**
 * Ajukan deposit saldo PPOB dari back office; cara bayar dipilih lewat bank.
 */
internal class BoPpobKasirRoutesInstallBoPpobKasirRoutesClosure1x9(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // A body that cannot be read into BoPpobDepositForm throws here, and any exception is
            // answered with 400 instead of propagating.
            val b = try {
                call.receive<BoPpobDepositForm>()
            } catch (e: Exception) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoPpobDepositHasil(berhasil = false, pesan = "Payload deposit tidak terbaca"))
                return
            }
            val db = installBoPpobKasirRoutesTenant(registryService, b.email)
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoPpobDepositHasil(berhasil = false, pesan = "Database toko tidak ditemukan"))
                return
            }
            val kred = kredensial(db)
            // A missing credential record and an unverified one get the same 400 reply.
            if (kred == null || !kred.terverifikasi) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(
                    BoPpobDepositHasil(berhasil = false, pesan = "PPOB belum aktif"),
                )
                return
            }
            // isBlank rejects both empty and whitespace-only bank values.
            if (b.bank.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(
                    BoPpobDepositHasil(
                        berhasil = false,
                        pesan = "Pilih dulu cara bayar setorannya (aplikasi dompet atau Virtual Account).",
                    ),
                )
                return
            }
            // The check is strict, so 199999.0 is rejected while exactly 200000.0 passes.
            if (b.jumlah < 200_000.0) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(
                    BoPpobDepositHasil(berhasil = false, pesan = "Setoran minimum Rp200.000 (aturan Digiflazz)."),
                )
                return
            }
            val dao = db.settingTokoDao()
            val kodeAgen = kred.kodeAgen
            // The reference id is built from the agent code and the store's setting DAO before the
            // provider call, so it is obtained even if the deposit then fails.
            val refId = KredensialPpob.berikutnyaRefId(kodeAgen, sumber = "web-bo-deposit", dao = dao)
            try {
                val h = ServerPulsaPpobProvider(kred).deposit(refId, b.jumlah, b.bank)
                call.respond(
                    BoPpobDepositHasil(
                        berhasil = true,
                        refId = h.refId,
                        status = h.status,
                        jumlahDiminta = h.jumlahDiminta,
                        kodeUnik = h.kodeUnik,
                        jumlahTransfer = h.jumlahTransfer,
                        kodeAgen = h.kodeAgen,
                        kanal = h.kanal,
                        bank = h.bank,
                        accountNo = h.accountNo,
                        paymentMethod = h.paymentMethod,
                        notes = h.notes,
                        pesan = h.pesan,
                    ),
                )
            } catch (e: Exception) {
                // Any provider exception becomes 502, passing on its message or a fallback text
                // when the message is null.
                call.response.status(HttpStatusCode.BadGateway)
                call.respond(BoPpobDepositHasil(berhasil = false, pesan = e.message ?: "Pengajuan deposit gagal"))
            }
        }
    }
}
