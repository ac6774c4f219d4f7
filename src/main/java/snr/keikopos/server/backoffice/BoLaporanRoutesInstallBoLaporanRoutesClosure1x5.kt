/*
 * Answers a sales-summary request. It checks the three required query parameters, finds the tenant
 * database by email, then loads sale heads and details for the period and passes both to
 * hitungRingkasan. Heads are filtered in memory to non-deleted notes that match the optional
 * customer and user filters. Details are kept only when their noTrx belongs to a head that passed,
 * so lines of a deleted or filtered-out note never reach the summary. The last two response slots
 * are always null and an empty list, so no note list is returned.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Ringkasan penjualan periode (jumlah nota, penjualan, tunai, non-tunai, piutang, diskon, HPP,
 * laba kotor, margin) tanpa daftar nota; filter opsional customer dan user.
 */
internal class BoLaporanRoutesInstallBoLaporanRoutesClosure1x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val q = routingContext.call.request.queryParameters
        val email = q["email"]?.trim().orEmpty()
        val dari = q["dari"]?.trim().orEmpty()
        val sampai = q["sampai"]?.trim().orEmpty()
        // Parameters are trimmed first, so a value made only of spaces counts as missing and gets
        // a 400.
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            routingContext.call.respond(
                HttpStatusCode.BadRequest,
                BoLaporanPenjualanResponse(false, "email, dari, dan sampai wajib diisi", "", "", null, null, emptyList())
            )
            return
        }
        val tenantDb = registryService.getTenantDb(email) ?: run {
            routingContext.call.respond(
                HttpStatusCode.NotFound,
                BoLaporanPenjualanResponse(false, "Database toko tidak ditemukan", "", "", null, null, emptyList())
            )
            return
        }
        val customer = q["customer"]?.trim().orEmpty()
        val user = q["user"]?.trim().orEmpty()
        val dariLengkap = awalHari(dari)
        val sampaiLengkap = akhirHari(sampai)
        val heads = tenantDb.jualDao().selectHeadsByPeriod(dariLengkap, sampaiLengkap)
            .filter { it.isDeleted == 0 && (customer.isBlank() || it.customer == customer) && (user.isBlank() || (it.userId ?: "") == user) }
        val noTrx = heads.map { it.noTrx }.toSet()
        // Details are fetched by the same period, not by note number, and then narrowed to the
        // noTrx set of the surviving heads.
        val details = tenantDb.jualDao().selectDetailsByPeriod(dariLengkap, sampaiLengkap).filter { it.noTrx in noTrx }
        routingContext.call.respond(
            BoLaporanPenjualanResponse(true, "", dariLengkap, sampaiLengkap, hitungRingkasan(heads, details), null, emptyList())
        )
    }
}
