/*
 * Builds the "Kartu Point" report for one customer as a route handler: it lists the sales notes in
 * the `dari`–`sampai` range with a running point balance, framed by opening and closing rows.
 * After validating the query and opening the tenant database, it loads the non-deleted sale heads
 * and resolves each head's customer name. It fetches detail lines in batches and groups the notes
 * into one block per customer, adding customers who have points but no notes. The opening balance
 * is worked backwards from the customer's current point, and the rows are returned as a
 * `BoRepData` table.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.server.RegistryService

/** Kartu Point. Posisi sekarang memakai customers.point, lalu ditusuri mundur sesuai semua nota sejak awal periode. */
internal class BoLaporanHutangLainRoutesInstallBoLaporanHutangLainRoutesClosure1x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing parameter becomes an empty string, so the blank checks below catch both
            // absent and whitespace-only values.
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
            val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()


            val customer = call.request.queryParameters["customer"]?.trim().orEmpty()

            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, gagal("email, dari, dan sampai wajib diisi"))
                return
            }
            if (customer.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, gagal("Pilih customer terlebih dahulu."))
                return
            }

            // A null tenant database ends the request with 404 before any query runs.
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan"))
                return
            }

            val periodeHeads = db.jualDao().selectAllHeadList()
                .filter { it.isDeleted == 0 }
            val allCustomers = db.customerDao().selectAllList()
            // `associate` keeps the last entry for a repeated key, so two customers sharing a name
            // resolve to the later one in these three maps.
            val namaByKode = allCustomers.associate { it.kode to it.nama }
            val kodeByNama = allCustomers.associate { it.nama to it.kode }
            val pointSekarangByNama = allCustomers.associate { it.nama to (it.point ?: 0.0) }

            val headFiltered = periodeHeads
                .filter { head ->
                    val nama = namaPelanggan(namaByKode, head)
                    // A head matches when its resolved name equals `customer` or its raw customer
                    // code does. Heads whose name cannot be resolved are always dropped.
                    nama.isNotBlank() && (customer.isBlank() || nama == customer || head.customer == customer)
                }
            // Transaction numbers go to `selectDetailsByNoTrxList` in batches of at most 500 per
            // call, and the results are merged by `noTrx`.
            val detailsByNoTrx = headFiltered
                .map { it.noTrx }
                .chunked(500)
                .flatMap { chunk -> db.jualDao().selectDetailsByNoTrxList(chunk) }
                .groupBy { it.noTrx }

            val bloks = headFiltered
                .groupBy { namaPelanggan(namaByKode, it) }
                .map { (nama, nota) ->
                    val kode = kodeByNama[nama] ?: nota.first().customer.orEmpty()
                    BlokPointRep(
                        nama = nama,
                        kode = kode,
                        pointSekarang = pointSekarangByNama[nama] ?: 0.0,
                        nota = nota.map { head ->
                            val detail = detailsByNoTrx[head.noTrx].orEmpty()
                            NotaPointRep(
                                tanggal = head.tanggal.orEmpty(),
                                noTrx = head.noTrx,
                                total = head.total,
                                nonPoint = detail
                                    .filter { (it.pointEnabled ?: 1) != 1 }
                                    .sumOf { it.subTotal ?: 0.0 },
                                get = head.pointGet ?: 0.0,
                                pay = head.pointPay ?: 0.0
                            )
                        }
                    )
                }

            val dengan = bloks.map { it.nama }.toSet()
            // These are customers with a nonzero point and no notes, so their card shows only an
            // opening balance equal to their current point.
            val tanpaHistori = allCustomers
                .filter { it.nama !in dengan && (it.point ?: 0.0) != 0.0 }
                .filter { customer.isBlank() || it.nama == customer || it.kode == customer }
                .map { BlokPointRep(it.nama, it.kode, it.point ?: 0.0, emptyList()) }

            val headers = listOf(
                "Customer",
                "Tanggal",
                "No. Trx",
                "Total Belanja",
                "Non-Point",
                "Point Get",
                "Point Pay",
                "Saldo Point"
            )
            val rows = mutableListOf<List<String>>()

            (bloks + tanpaHistori)
                .filter { customer.isBlank() || it.nama == customer || it.kode == customer }
                .sortedBy { it.nama.lowercase() }
                .forEach { blok ->
                    val nota = blok.nota
                        .filter { it.tanggal.isNotBlank() && it.tanggal >= dari && it.tanggal.take(sampai.length) <= sampai }
                        .sortedWith(compareBy({ it.tanggal }, { it.noTrx }))
                    // Saldo point yang tampil sebagai posisi sekarang. Tusuri mundur pada semua nota sejak awal periode.
                    val saldoPeriodeSekarang = blok.nota
                        .filter { it.tanggal.isNotBlank() && it.tanggal >= dari }
                        .sumOf { it.get - it.pay }
                    val saldoAwal = blok.pointSekarang - saldoPeriodeSekarang
                    // A customer with no notes in range and a zero opening balance produces no
                    // rows at all.
                    if (nota.isEmpty() && saldoAwal == 0.0) return@forEach

                    var running = saldoAwal
                    rows.add(
                        listOf(
                            blok.nama, dari, "-", "SALDO AWAL",
                            "", "", "", fmtRep(running)
                        )
                    )
                    // Notes are applied in date and then `noTrx` order, so the running balance is
                    // stable for notes on the same day.
                    nota.forEach { n ->
                        running += n.get - n.pay
                        rows.add(
                            listOf(
                                blok.nama,
                                n.tanggal,
                                n.noTrx,
                                fmtRep(n.total),
                                if (n.nonPoint == 0.0) "" else fmtRep(n.nonPoint),
                                if (n.get == 0.0) "" else fmtRep(n.get),
                                if (n.pay == 0.0) "" else fmtRep(n.pay),
                                fmtRep(running)
                            )
                        )
                    }
                    // The closing balance covers only notes up to `sampai`, so it differs from the
                    // current point whenever later notes exist.
                    rows.add(
                        listOf(
                            blok.nama, sampai, "-", "SALDO AKHIR",
                            "", "", "", fmtRep(running)
                        )
                    )
                }

            val lebarKolom = listOf("14%", "17%", "15%", "13%", "13%", "13%", "15%")

            call.respond(
                BoRepData(
                    true,
                    "",
                    "KARTU POINT",
                    "Periode: $dari s/d $sampai",
                    listOf("Customer") + headers.drop(1),
                    rows = rows
                )
            )
        }
    }
}

/**
 * Uses the name stored on the head and falls back to the name mapped from its customer code. The
 * result is blank when neither exists.
 */
private fun namaPelanggan(
    namaByKode: Map<String, String>,
    head: JualHeadEntity
): String = head.namaCustomer.orEmpty().ifBlank {
    namaByKode[head.customer.orEmpty()].orEmpty()
}
