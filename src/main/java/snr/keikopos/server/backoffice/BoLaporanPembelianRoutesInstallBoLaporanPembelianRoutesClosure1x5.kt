/*
 * Builds a backoffice report of shipping costs from purchase notes over a period, grouped by
 * expedition. It checks the email, dari and sampai query parameters and gets the tenant database
 * through RegistryService. It then loads purchase heads, expedition debt rows and the expedition
 * master. PPh 23 is summed per transaction number first, and each note then looks up its amount
 * there, so the rows and the footer use the same map.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.pajak.npwpBersih

/**
 * Laporan biaya expedisi dari nota pembelian: ongkir tiap nota pembelian
 * (biayaPerolehan) dikelompokkan per expedisi, ditambah PPh 23 per nota
 * dari hutang expedisi yang berelasi ke noTrx nota pembelian.
 */
internal class BoLaporanPembelianRoutesInstallBoLaporanPembelianRoutesClosure1x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val dari = call.request.queryParameters["dari"]?.trim() ?: ""
            val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""

            // All three parameters are required, and a blank or missing one gets a 400 before any
            // database is opened.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoRepData(false, "email, dari, dan sampai wajib diisi", "", ""))
                return
            }

            val tenantDb = registryService.getTenantDb(email)
            if (tenantDb == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoRepData(false, "Database toko tidak ditemukan", "", ""))
                return
            }

            // sampaiAkhir, derived from sampai by akhirHariBeli, is the inclusive upper bound for
            // both the heads query and the string comparison on hutang tanggal.
            val sampaiAkhir = akhirHariBeli(sampai)
            val heads = tenantDb.beliDao().selectHeadsByPeriod(dari, sampaiAkhir)
                .filter { it.isDeleted == 0 && (it.biayaPerolehan ?: 0.0) > 0.001 }

            // PPh 23 per nota pembelian: baris hutang_expedisi dengan no_trx nota
            // pembelian dan pph23 dalam periode, dijumlahkan per no_trx.
            val pphPerNota = tenantDb.hutangExpedisiDao().selectAllList()
                .filter { it.isDeleted == 0 && !it.noTrx.isNullOrBlank() && it.pph23 > 0.001 &&
                        it.tanggal >= dari && it.tanggal <= sampaiAkhir }
                .groupBy { it.noTrx ?: "" }
                .mapValues { it.value.sumOf { v -> v.pph23 } }

            // The master is keyed by id, and both nama and the NPWP column look up a head's
            // expedisiId here.
            val masterExpedisi = tenantDb.expedisiDao().selectAllList().associateBy { it.id }

            // Nama expedisi dari master bila masih terhubung, selain itu nama supplier nota.
            fun nama(master: Map<String, ExpedisiEntity>, h: BeliHeadEntity): String =
                master[h.expedisiId]?.nama ?: h.namaSupplier?.takeIf { it.isNotBlank() } ?: "-"

            // Groups are keyed by display name, so notes from different expedisi ids with the same
            // name share one row, whose NPWP comes from the group's first note.
            val rows = heads.groupBy { nama(masterExpedisi, it) }.map { (nama, list) ->
                val h = list.first()
                listOf(
                    nama,
                    npwpBersih(masterExpedisi[h.expedisiId]?.npwp),
                    list.size.toString(),
                    fmtRep(list.sumOf { it.biayaPerolehan ?: 0.0 }),
                    fmtRep(list.sumOf { pphPerNota[it.noTrx ?: ""] ?: 0.0 })
                )
            }.sortedWith(BoLaporanPembelianRoutesInstallBoLaporanPembelianRoutesInvokeSuspendInlinedSortedByDescendingClosure1x5x1())

            // The footer sums over all filtered heads, and a head whose noTrx has no PPh 23 entry
            // adds 0.
            val totals = listOf(
                "TOTAL", "",
                heads.size.toString(),
                fmtRep(heads.sumOf { it.biayaPerolehan ?: 0.0 }),
                fmtRep(heads.sumOf { pphPerNota[it.noTrx ?: ""] ?: 0.0 })
            )

            call.respond(BoRepData(
                true, "", "BIAYA EXPEDISI PER EXPEDISI",
                "Periode: $dari s/d $sampai",
                listOf("Expedisi", "NPWP", "Jumlah Nota", "Ongkir", "PPh 23"),
                rows = rows, footers = totals
            ))
        }
    }
}
