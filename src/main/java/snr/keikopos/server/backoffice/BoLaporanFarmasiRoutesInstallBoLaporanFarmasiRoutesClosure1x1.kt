package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Laporan pembelian per supplier/batch dari BeliHead/BeliDetail (hanya detail yang punya noBatch),
// dikelompokkan per batch dan dikirim sebagai BoRepData.
internal class BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesClosure1x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    /**
     * Responds 400 when email is blank and 404 when no tenant database exists for it, both with a
     * gagal body, before reading any data.
     */
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // A missing dari or sampai becomes an empty string, which the date filter treats as no
            // bound on that side.
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val dari = call.request.queryParameters["dari"]?.trim() ?: ""
            val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
            if (email.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                return call.respond(gagal("email wajib diisi"))
            }
            val db = registryService.getTenantDb(email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                return call.respond(gagal("Database toko tidak ditemukan"))
            }

            val allHeads = db.beliDao().selectAllHeadList()
            // Details whose head is marked deleted are dropped, but details with no head at all
            // are kept and dated by their own tanggal.
            val deletedTrx = allHeads.filter { it.isDeleted != 0 }.map { it.noTrx }.toSet()
            val heads = allHeads.filter { it.isDeleted == 0 }
            val headMap = heads.associateBy { it.noTrx }
            // Dates are cut to their first 10 characters and compared as strings with inclusive
            // bounds, so dari and sampai must use the stored format; a detail with no date becomes
            // "" and fails any non-blank dari.
            val allDet = db.beliDao().selectAllDetails()
                .filter { !it.noBatch.isNullOrBlank() && it.noTrx !in deletedTrx }
                .filter { d ->
                    val tgl = (headMap[d.noTrx]?.tanggal ?: d.tanggal)?.take(10) ?: ""
                    (dari.isBlank() || tgl >= dari) && (sampai.isBlank() || tgl <= sampai)
                }
            // Deleted items are left out, so their names show as empty.
            val barangMap = db.barangDao().selectAllVBarang().filter { it.isDeleted == 0 }.associateBy { it.kode }

            val hdr = listOf("Tgl","Supplier","Batch","Kode","Nama","Qty","Nilai")
            // Makes one row per batch, sorted by batch. Date, supplier and code come from the
            // batch's first detail only, while Qty and Nilai sum every detail: qty 2 and 3 with
            // subTotal 10.0 and 15.0 give 5.0 and 25.0.
            val rows = allDet.groupBy { it.noBatch ?: "" }.toSortedMap().map { (b, list) ->
                val h = headMap[list.firstOrNull()?.noTrx]
                val kodeBarang = list.firstOrNull()?.kodeBarang ?: ""
                listOf(
                    h?.tanggal?.take(10) ?: list.firstOrNull()?.tanggal?.take(10) ?: "-",
                    h?.namaSupplier ?: h?.supplier ?: "-",
                    b,
                    kodeBarang,
                    barangMap[kodeBarang]?.nama ?: "",
                    fmtRep(list.sumOf { it.qty ?: 0.0 }),
                    fmtRep(list.sumOf { it.subTotal ?: 0.0 })
                )
            }
            call.respond(BoRepData(true, "", "PEMBELIAN PER SUPPLIER/BATCH", "Periode: $dari s/d $sampai", hdr, rows = rows))
        }
    }
}
