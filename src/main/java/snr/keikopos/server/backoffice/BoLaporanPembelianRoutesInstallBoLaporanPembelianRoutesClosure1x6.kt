/*
 * Builds a backoffice report of unpaid expedisi debt for one tenant, as of the sampai date. It
 * checks the email and sampai query parameters, then finds the tenant database from the email.
 * Next it sums each expedisi's charges from purchase heads and subtracts the payments recorded up
 * to the akhirHariBeli bound. Only expedisi with a balance above 0.01 become rows, and those rows
 * feed the footer totals.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.expedisi.adalahBayarCashExpedisi

internal class BoLaporanPembelianRoutesInstallBoLaporanPembelianRoutesClosure1x6(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
            // Trimmed parameters are checked before any database access, so a missing or
            // whitespace-only value gets a 400 response.
            if (email.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                return call.respond(BoRepData(success = false, message = "email dan sampai wajib diisi", title = "", subtitle = ""))
            }
            val tenantDb = registryService.getTenantDb(email)
            if (tenantDb == null) {
                call.response.status(HttpStatusCode.NotFound)
                return call.respond(BoRepData(success = false, message = "Database toko tidak ditemukan", title = "", subtitle = ""))
            }
            val sampaiAkhir = akhirHariBeli(sampai)

            // The 0000-01-01 lower bound covers every purchase up to sampaiAkhir. Heads are kept
            // only if they are not deleted, their type matches HUTANG_EXPEDISI ignoring case, and
            // they have an expedisi id.
            val beli = tenantDb.beliDao().selectHeadsByPeriod("0000-01-01", sampaiAkhir)
                .filter {
                    it.isDeleted == 0 &&
                        it.tipeBiayaPerolehan.equals("HUTANG_EXPEDISI", true) &&
                        !it.expedisiId.isNullOrBlank()
                }
            // Semua pelunasan s.d. sampai, tanpa baris bayar cash expedisi.
            val hutangPeriode = tenantDb.hutangExpedisiDao().selectAllList()
                .filter { it.isDeleted == 0 && it.tanggal <= sampaiAkhir }
            val bayar = hutangPeriode.filter { !adalahBayarCashExpedisi(it.noTrx) }

            val master = tenantDb.expedisiDao().selectAllList().associateBy { it.id }
            val tagihanPer = mutableMapOf<String, Double>()
            for (h in beli) {
                // The charge is biayaPerolehanHutang, or biayaPerolehan when that is null, or 0.0
                // when both are null.
                tagihanPer[h.expedisiId ?: ""] =
                    (tagihanPer[h.expedisiId ?: ""] ?: 0.0) + (h.biayaPerolehanHutang ?: h.biayaPerolehan ?: 0.0)
            }
            val bayarPer = mutableMapOf<String, Double>()
            for (p in bayar) {
                bayarPer[p.expedisiId] = (bayarPer[p.expedisiId] ?: 0.0) + p.jumlah
            }

            var totalTagihan = 0.0
            var totalDibayar = 0.0
            var totalSisa = 0.0
            val rows = mutableListOf<List<String>>()
            // The ids come from both maps, so an expedisi with payments but no charges is still
            // checked. The sorted set fixes the row order by id.
            for (id in (tagihanPer.keys + bayarPer.keys).toSortedSet()) {
                val tagihan = tagihanPer[id] ?: 0.0
                val dibayar = bayarPer[id] ?: 0.0
                // Rounding to cents keeps float noise out of the check. For example, 100.0 minus
                // 99.99 becomes 0.01 and is skipped.
                val sisa = Math.round((tagihan - dibayar) * 100.0) / 100.0
                if (sisa <= 0.01) continue  // hutang yang sudah lunas tidak ditampilkan
                val m = master[id]
                // Only rows that are shown add to the totals. Tagihan and dibayar are added
                // unrounded, but sisa is added rounded.
                totalTagihan += tagihan
                totalDibayar += dibayar
                totalSisa += sisa
                // The expedisi name falls back to the id when no master record exists or its name
                // is blank.
                rows.add(listOf(id, m?.nama.orEmpty().ifBlank { id }, m?.alamat.orEmpty(), fmtRep(tagihan), fmtRep(dibayar), fmtRep(sisa)))
            }
            call.respond(
                BoRepData(
                    success = true,
                    message = "",
                    title = "DAFTAR HUTANG EXPEDISI",
                    subtitle = "Posisi per: $sampai",
                    headers = listOf("Kode", "Expedisi", "Alamat", "Tagihan", "Dibayar", "Sisa"),
                    rows = rows,
                    footers = listOf("TOTAL", "", "", fmtRep(totalTagihan), fmtRep(totalDibayar), fmtRep(totalSisa)),
                )
            )
        }
    }
}
