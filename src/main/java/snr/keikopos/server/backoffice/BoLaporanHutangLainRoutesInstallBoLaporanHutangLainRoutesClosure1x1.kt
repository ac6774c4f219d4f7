/*
 * Serves a per-tenant report of expedition payables for a date range. It reads the payable rows,
 * the journal heads and the expedition names from the tenant database, then joins them in memory.
 * Each row is marked as journaled when any non-deleted journal head sourced from HutangExpedisi
 * covers the same day. The result is returned as one BoRepData table with a grand total.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanHutangLainRoutesInstallBoLaporanHutangLainRoutesClosure1x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email  = context.call.request.queryParameters["email"]?.trim() ?: ""
        val dari   = context.call.request.queryParameters["dari"]?.trim() ?: ""
        val sampai = context.call.request.queryParameters["sampai"]?.trim() ?: ""
        // Values are trimmed first, so a parameter made only of spaces counts as missing and gets
        // a 400.
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            context.call.respond(HttpStatusCode.BadRequest, gagal("email, dari, dan sampai wajib diisi"))
            return
        }
        // The tenant database is looked up by email, and a null result ends the request with 404.
        val db = registryService.getTenantDb(email)
            ?: run {
                context.call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan"))
                return
            }
        // A value of at most 10 characters is treated as a bare day and gets " 23:59:59" appended.
        // The string range filter below then includes every timestamp on that last day.
        val sampaiLengkap = if (sampai.length <= 10) "$sampai 23:59:59" else sampai

        // 1. Ambil data hutang expedisi dalam periode
        val items = db.hutangExpedisiDao()
            .selectAllList()
            .filter { it.tanggal in dari..sampaiLengkap }
            .sortedBy { it.tanggal }

        // 2. Hari yang hutang expedisinya sudah dijurnal: 10 karakter pertama
        //    sourceId (tanpa prefix BATCH_) dianggap sebagai tanggal.
        val hariTerjurnal = (db.jurnalHeadDao().selectAllHeadList())
            .filter { it.isDeleted == 0 && it.sourceTable == "HutangExpedisi" }
            .mapNotNull { it.sourceId.removePrefix("BATCH_").take(10).takeIf { t -> t.isNotBlank() } }
            .toSet()

        val namaExpedisi = db.expedisiDao().selectAllList().associate { it.id to it.nama }

        val rows = items.map { p ->
            val dijurnal = p.tanggal.take(10) in hariTerjurnal
            listOf(
                p.tanggal,
                p.noTrx ?: p.noRef ?: "-",
                namaExpedisi[p.expedisiId] ?: p.expedisiId,
                fmtRep(p.jumlah),
                if (dijurnal) "Sudah Dijurnal" else "Belum Dijurnal",
            )
        }

        val data = BoRepData(
            success  = true,
            "",
            title    = "HUTANG EXPEDISI",
            subtitle = "Periode: $dari s/d $sampai — pembayaran expedisi yang belum diproses jurnal",
            headers   = listOf("Tanggal", "No. Trx", "Ekspedisi", "Tagihan", "Status"),
            rows     = rows,
            footers = listOf("TOTAL", "", "", fmtRep(items.sumOf { it.jumlah }), ""),
        )
        context.call.respond(data)
    }
}
