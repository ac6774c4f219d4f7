/*
 * Handles the back-office member-extension request as a Ktor route handler. It resolves the
 * caller's email to a tenant database, decodes the JSON body, looks up the customer, then writes
 * the extended expiry. Each failed step replies at once and returns, so later steps run only with
 * a tenant, a parsed request and an existing customer.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis
import snr.keikopos.shared.point.PointPelanggan

/**
 * Handler `POST` untuk memperpanjang masa aktif member 1 tahun. Tanggal baru
 * dihitung dari `point_expired` lama lewat `PointPelanggan.tanggalPerpanjang`,
 * lalu disimpan dalam transaksi tulis dengan `rowVersion` yang dinaikkan.
 */
internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x13(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailDariCall(this)
            // A blank email stops the request before any tenant lookup, replying through
            // respondGagal with its default status.
            if (email.isBlank()) { respondGagal(this, "email wajib diisi"); return }
            // An email with no tenant database gets a 404 with a failure body.
            val db = tenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoPenjualanAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            // An empty body, an unreadable body and JSON that fails to decode all become null, so
            // every bad payload gets the same reply.
            val request: BoPenjualanPerpanjangMemberRequest? = try {
                val bodyText = call.receiveText()
                if (bodyText.isBlank()) null
                else boJson.decodeFromString(BoPenjualanPerpanjangMemberRequest.serializer(), bodyText)
            } catch (_: Exception) { null }
            if (request == null) { respondGagal(this, "Payload tidak lengkap"); return }
            val customer = db.customerDao().selectByKode(request.kodeCustomer)
                ?: run {
                    respondGagal(this, "Customer tidak ditemukan: ${request.kodeCustomer}", HttpStatusCode.NotFound)
                    return
                }
            // The new date is computed once, from the row read outside the transaction, and is
            // both stored and returned.
            val tanggalBaru = PointPelanggan.tanggalPerpanjang(customer.pointExpired, boHariIni())
            db.dalamTransaksiTulis {
                val dao = db.customerDao()
                // The sync flag comes from RegistryService for the caller's email, not from the
                // stored row.
                val synced = RegistryService.isSyncedMasukHost(email)
                // rowVersion takes the current clock unless the clock is not above the old value.
                // For example, an old value of 1500 with a clock of 1000 gives 1501, so the
                // version always grows.
                dao.upsert(
                    customer.copy(
                        pointExpired = tanggalBaru,
                        rowVersion = maxOf(System.currentTimeMillis(), customer.rowVersion + 1),
                        isSynced = synced,
                    ),
                )
            }
            // A successful reply carries the same date that was written.
            call.respond(
                BoPenjualanPerpanjangMemberResponse(
                    success = true,
                    message = "Member diperpanjang 1 tahun",
                    tglAkhirPoint = tanggalBaru,
                ),
            )
        }
    }
}
