/*
 * Handles the stock-opname duplicate check by resolving the store database from the caller's
 * email, decoding the JSON body and searching for an opname of the same item on the same day. Each
 * validation failure returns right after reporting, so later steps run only on valid input.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.server.RegistryService

/**
 * Handler cek-ganda stock opname: mencari opname barang yang sama pada hari yang sama
 * dan mengembalikan baris duplikatnya bila ada.
 */
internal class BoStockOpnameRoutesInstallBoStockOpnameRoutesClosure1x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(p1: RoutingContext) {
        with(p1) {
            val emailPb = emailPbDariCall(call)
            if (emailPb.isBlank()) { gagalSo("email wajib diisi"); return }
            // An unknown store answers 404 with a failed BoAksiResponse.
            val db = tenant(registryService, emailPb) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan")); return
            }
            // A blank body and one that fails to decode both become null, so they share one error
            // message.
            val req = try {
                val teks = call.receiveText()
                if (teks.isBlank()) null else boSoJson.decodeFromString<BoSoCekGandaRequest>(teks)
            } catch (e: Exception) { null }
            if (req == null) { gagalSo("Payload cek-ganda tidak lengkap"); return }
            val kodeBarang = req.kodeBarang.trim()
            if (kodeBarang.isBlank()) { gagalSo("kodeBarang wajib diisi"); return }
            val duplikat = cariOpnameHariSama(db, kodeBarang, req.lokasi, req.id, req.tanggal)
            // The middle flag is true exactly when a duplicate was found, and that row is returned
            // with it.
            call.respond(BoSoCekGandaResponse(true, duplikat != null, duplikat))
        }
    }
}
