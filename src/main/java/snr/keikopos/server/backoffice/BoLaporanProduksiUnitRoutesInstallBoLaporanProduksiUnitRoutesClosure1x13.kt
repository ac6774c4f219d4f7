/*
 * Builds a read-only back-office report that compares, for each production result of a TITIP
 * order, the agreed price with the result's own nilaiSerah. The handler checks the query
 * parameters and resolves the tenant database from the email. It then joins orders, partners,
 * products and results in memory and answers with one BoRepData.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Laporan Selisih Harga Serah dan Harga Terima — versi BO, HANYA BACA.
 *
 * Membandingkan nilai serah dengan nilai terima per hasil produksi titipan rekanan.
 * **Selisih = biaya jasa/produksi rekanan** — dasar PPh 23.
 *
 *  - sumber: production order bertipe TITIP yang tidak dihapus, dipadankan dengan hasil
 *    produksi yang tanggal terimanya dalam rentang `dari`..`sampai`;
 *  - satu baris per hasil produksi;
 *  - urut tanggal -> no. SPK.
 *
 * `email`, `dari` dan `sampai` wajib; tanpa salah satunya respons 400, database toko tak
 * ditemukan respons 404. `sampai` tanggal-saja → batas sampai disetel 23:59:59.
 */
internal class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x13(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing parameter becomes an empty string, so an absent value and a blank value
            // both reach the 400 branch.
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
            val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()

            // Each early exit sets the status first and then returns, so no database work runs
            // after a rejection.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email, dari, dan sampai wajib diisi"))
                return
            }

            val tenantDb = registryService.getTenantDb(email)
            if (tenantDb == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagal("Database toko tidak ditemukan"))
                return
            }

            // Tanggal saja: batas sampai disetel ke akhir hari
            val sampaiLengkap = if (sampai.length <= 10) "$sampai 23:59:59" else sampai

            // Keying by noSpk keeps a result only when its SPK belongs to a non-deleted TITIP
            // order; if two such orders share an SPK, the later one wins.
            val orderTitip = tenantDb.productionOrderDao().selectAllList()
                .filter { it.isDeleted == 0 && it.tipeProduksi == "TITIP" }
                .associateBy { it.noSpk }

            // A partner id that is not found leaves the column empty, while a product that is
            // missing or deleted falls back to its code.
            val namaRekanan = tenantDb.rekananDao().selectAllList().associate { it.id to it.nama }
            val namaProduk = tenantDb.barangDao().selectAllVBarang()
                .filter { it.isDeleted == 0 }.associate { it.kode to (it.nama ?: it.kode) }

            // satu baris per hasil produksi — Nilai Serah = harga kesepakatan, Nilai Terima = nilai serah hasil
            data class BarisSelisih(
                val tanggal: String, val noSpk: String, val noNota: String, val rekanan: String,
                val produk: String, val qty: Double, val nilaiSerah: Double, val nilaiTerima: Double,
            ) {
                /**
                 * Example: an agreed price of 100000 and a result value of 130000 give a selisih
                 * of 30000; a negative value means the result was valued below the agreed price.
                 */
                val selisih: Double get() = nilaiTerima - nilaiSerah
            }

            val urut = tenantDb.productionResultDao().selectAllList()
                .filter { h ->
                    val tgl = h.tanggal
                    // Dates compare as strings, so the bounds only order correctly in the stored
                    // text format; dari gets no time appended, so the range starts at that day's
                    // beginning.
                    h.isDeleted == 0 && tgl != null && tgl >= dari && tgl <= sampaiLengkap && h.noSpk in orderTitip
                }
                .map { h ->
                    val order = orderTitip[h.noSpk]
                    // nilaiSerah takes hargaKesepakatan, and nilaiTerima takes the result's
                    // nilaiSerah field.
                    BarisSelisih(
                        tanggal = h.tanggal ?: "",
                        noSpk = h.noSpk,
                        noNota = order?.noNota ?: "",
                        rekanan = order?.rekananId?.let { namaRekanan[it] } ?: "",
                        produk = namaProduk[h.kodeProduk] ?: h.kodeProduk,
                        qty = h.qty,
                        nilaiSerah = h.hargaKesepakatan,
                        nilaiTerima = h.nilaiSerah,
                    )
                }
                .sortedWith(compareBy({ it.tanggal }, { it.noSpk }))

            val rows = urut.map { l ->
                listOf(l.tanggal, l.noSpk, l.noNota, l.rekanan, l.produk,
                    fmtRep(l.qty), fmtRep(l.nilaiSerah), fmtRep(l.nilaiTerima), fmtRep(l.selisih))
            }
            // The footer is one TOTAL row under Qty and the three value columns, omitted when no
            // rows match, and flattened to a single list.
            val footers = if (rows.isEmpty()) emptyList() else listOf(
                listOf("", "", "", "", "TOTAL", fmtRep(urut.sumOf { it.qty }), fmtRep(urut.sumOf { it.nilaiSerah }),
                    fmtRep(urut.sumOf { it.nilaiTerima }), fmtRep(urut.sumOf { it.selisih })),
            )

            // The subtitle echoes dari and sampai as given, not the extended end bound.
            call.respond(BoRepData(
                true,
                "",
                title = "SELISIH HARGA SERAH & HARGA TERIMA",
                subtitle = "Biaya jasa rekanan (biaya produksi, dasar PPh 23) | Periode: $dari s/d $sampai",
                headers = listOf("Tanggal Terima", "No. SPK", "No. Nota", "Rekanan", "Produk", "Qty",
                    "Nilai Serah", "Nilai Terima", "Selisih (Biaya Jasa)"),
                rows = rows,
                footers = footers.flatten(),
            ))
        }
    }
}
