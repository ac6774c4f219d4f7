/*
 * Handles a back-office request to save a sales transaction. It checks the caller's email, finds
 * that tenant's store database and parses the save payload. It then reads the tax and cost
 * settings and runs the save inside a write transaction. On success it answers with the stored
 * header and its detail rows; every failure ends the request early with an error response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis
import snr.keikopos.shared.hpp.MetodeHpp

internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x7(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    /**
     * Each check below responds and returns, so later steps only run once the email, database and
     * payload are all present.
     */
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = emailDariCall(this)
            if (email.isBlank()) {
                respondGagal(this, "email wajib diisi")
                return
            }
            val db = tenant(registryService, email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound, BoPenjualanAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }

            // An empty or unreadable body is treated as a missing payload
            val payload = try {
                val body = call.receiveText()
                if (body.isBlank()) null else boJson.decodeFromString(BoPenjualanSimpanRequest.serializer(), body)
            } catch (e: Exception) {
                null
            }
            if (payload == null) {
                respondGagal(this, "Payload simpan tidak lengkap")
                return
            }
            if (payload.noTrx.isBlank()) {
                respondGagal(this, "noTrx wajib diisi")
                return
            }

            val setelan = settingMap(db)
            val perusahaan = db.perusahaanDao().getPerusahaan()
            // When the setting is missing, the tax type falls back to "INCLUDED". The rate is 0.0
            // when there is no company row or it has no tax value.
            val tipePpn = setelan["ppn.tipe"] ?: "INCLUDED"
            val rateBasis = perusahaan?.ppnVal?.nBo() ?: 0.0
            val metodeHpp = MetodeHpp.dariKode(setelan["hpp.metode"])
            // Only trimmed, lower-cased matches are mapped. For example, " QRIS " becomes
            // "non_tunai", while "Tunai" is passed on exactly as sent and null stays null.
            val metodeBayarKode = when (payload.metodeBayar?.trim()?.lowercase()) {
                "non tunai", "non-tunai", "qris" -> "non_tunai"
                else -> payload.metodeBayar
            }

            // The save itself runs in the closure. Its result is a pair of the saved header and an
            // error message.
            val (head, kesalahan) = dalamTransaksiTulis(
                db,
                BoPenjualanRoutesInstallBoPenjualanRoutesResultClosure1x7x1(
                    payload,
                    db,
                    setelan,
                    perusahaan,
                    rateBasis,
                    tipePpn,
                    metodeBayarKode,
                    email,
                    metodeHpp
                )
            )
            if (head == null || kesalahan != null) {
                val status = when {
                    // Only a message containing that phrase gives 409. Any other failure,
                    // including a null header with no message, gives 400.
                    kesalahan != null && kesalahan.contains("sudah terpakai di tanggal lain") -> HttpStatusCode.Conflict
                    else -> HttpStatusCode.BadRequest
                }
                respondGagal(this, kesalahan ?: "Gagal menyimpan transaksi", status)
                return
            }

            // Detail rows are read back by transaction number after the write transaction has
            // finished.
            val detail = db.jualDao().selectDetailsByNoTrx(head.noTrx)
            call.respond(
                BoPenjualanSimpanResponse(
                    true,
                    head.noTrx,
                    head.change.nBo(),
                    head.sisa.nBo(),
                    head.pointGet.nBo(),
                    head.toModel(),
                    detail.map { it.toModel() }
                )
            )
        }
    }
}
