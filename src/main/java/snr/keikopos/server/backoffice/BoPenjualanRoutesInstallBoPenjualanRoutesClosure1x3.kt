/*
 * Returns the next transaction number for the caller's store. It finds the tenant database from
 * the caller's email, builds a prefix from the "jenis" query value, the terminal and today's date,
 * asks the matching DAO for the largest existing number with that prefix, and adds one to its last
 * four digits. A blank email gets a failure reply, and a missing database gets 404.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Nomor transaksi berikutnya: prefix + urutan 4 digit dari nomor terbesar dengan prefix yang sama
internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(ctx: RoutingContext) {
        val email = ctx.emailDariCall()
        if (email.isBlank()) return ctx.respondGagal("email wajib diisi")

        val jenis = (ctx.call.request.queryParameters["jenis"] ?: "PENJUALAN").trim().uppercase()
        // A missing or blank terminalId falls back to K1.
        val terminalId = ctx.call.request.queryParameters["terminalId"]?.trim()?.ifBlank { "K1" } ?: "K1"

        val db = tenant(registryService, email)
        if (db == null) {
            ctx.call.respond(HttpStatusCode.NotFound, BoPenjualanAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }

        val datePrefix = boHariIni().replace("-", "").takeLast(6)
        val (prefix, maxTrx) = when (jenis) {
            "JUAL_ORDER" -> {
                val p = "SO$datePrefix"
                p to db.jualOrderHeadDao().getMaxNoTrxWithPrefix(p)
            }
            "PENDING" -> {
                // The "P-" makes pending numbers form their own sequence, separate from regular
                // sales in the same table.
                val p = "P-$terminalId$datePrefix"
                p to db.jualDao().getMaxNoTrxWithPrefix(p)
            }
            else -> {
                val p = "$terminalId$datePrefix"
                p to db.jualDao().getMaxNoTrxWithPrefix(p)
            }
        }
        // For example, a tail of "0041" gives 42 and then "0042". No match or a non-numeric tail
        // starts the count at 1.
        val counter = (maxTrx?.takeLast(4)?.toIntOrNull() ?: 0) + 1
        val nomor = "$prefix${counter.toString().padStart(4, '0')}"
        ctx.call.respond(BoPenjualanNomorResponse(nomor = nomor))
    }
}
