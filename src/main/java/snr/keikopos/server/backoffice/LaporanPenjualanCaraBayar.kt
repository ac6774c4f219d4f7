/*
 * Builds a sales report grouped by payment method for one tenant's store over a date range. It
 * reads the query parameters and resolves the tenant database through the registry. It then loads
 * the sale headers for the period, drops deleted ones, applies the optional customer and user
 * filters, and sorts by date and then transaction number. Each note is placed in a payment
 * category, and each printed category becomes a group with rows, a subtotal row and header data.
 * The running grand totals become the footer of the response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.server.RegistryService

/**
 * Handler LAPORAN PENJUALAN CARA BAYAR: nota dikelompokkan per kategori
 * cara bayar, 1 nota = 1 baris, dengan sub-total per grup dan grand total.
 */
class BoLaporanPenjualanRoutesInstallBoLaporanPenjualanRoutesClosure1x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.request.queryParameters["email"]?.trim() ?: ""
        val dari = context.call.request.queryParameters["dari"]?.trim() ?: ""
        val sampai = context.call.request.queryParameters["sampai"]?.trim() ?: ""
        val customer = context.call.request.queryParameters["customer"]?.trim() ?: ""
        val user = context.call.request.queryParameters["user"]?.trim() ?: ""
        // Only email, dari and sampai are required. A blank customer or user simply turns that
        // filter off.
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            context.call.respond(HttpStatusCode.BadRequest, gagalData("email, dari, dan sampai wajib diisi"))
            return
        }
        // An email with no registered tenant database gets a 404 before any query runs.
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            context.call.respond(HttpStatusCode.NotFound, gagalData("Database toko tidak ditemukan"))
            return
        }

        // Filter customer/user hanya berlaku bila parameternya diisi.
        val heads = tenantDb.jualDao().selectHeadsByPeriod(dari, akhirHari(sampai))
            .filter { it.isDeleted == 0 }
            .filter { h -> customer.isBlank() || h.customer == customer }
            .filter { h -> user.isBlank() || (h.userId ?: "") == user }
            .sortedWith(compareBy<JualHeadEntity>({ it.tanggal ?: "" }, { it.noTrx }))

        // Maps an EDC account number to its bank name, using an empty string when there is no
        // bank. If account numbers repeat, associate keeps the last entry.
        val namaAkunEdc = tenantDb.edcDao().selectAllList()
            .associate { it.noAccount to (it.bank ?: "") }
        val perKategori = heads.groupBy { it.kategoriCaraBayarRep() }
        // Kategori ini tetap dicetak walau tidak ada notanya.
        val selaluCetak = listOf(
            KategoriCaraBayarRep.TUNAI,
            KategoriCaraBayarRep.DEBET_QRIS,
            KategoriCaraBayarRep.KARTU_KREDIT
        )
        val groups = ArrayList<BoRepGroup>()
        var gTotal = 0.0
        var gTunai = 0.0
        var gDebet = 0.0
        var gKartu = 0.0
        var gMdr = 0.0
        var gPoint = 0.0
        var gSisa = 0.0

        // Looping over the enum entries fixes the group order to declaration order, whatever order
        // the notes come in.
        for (kategori in KategoriCaraBayarRep.entries) {
            val isi = perKategori[kategori] ?: emptyList()
            // An empty category is skipped unless it is listed in selaluCetak. A listed one still
            // yields a group with zero rows and a zeroed subtotal.
            if (isi.isEmpty() && !selaluCetak.contains(kategori)) continue

            // The payment breakdown is computed once per note and reused for both the rows and the
            // sums below.
            val barisIsi = isi.map { it to it.rincianBayarRep() }
            val rows = barisIsi.map { (h, r) ->
                val pakaiAkunBank = r.debetQris > 0.0 || r.kartuKredit > 0.0
                val (kodeAkun, namaDariNota) =
                    if (pakaiAkunBank) pisahAkunBankRep(h.bank) else "" to ""
                // Column positions must stay aligned with the subtotal and grand-total indices: 3
                // tunai, 4 debet/QRIS, 5 kartu, 6 MDR, 7 point, 10 total, 11 sisa. The date keeps
                // only its first 10 characters.
                listOf(
                    h.noTrx,
                    (h.tanggal ?: "").take(10),
                    h.namaCustomer ?: "UMUM",
                    fmtRep(r.tunai),
                    fmtRep(r.debetQris),
                    fmtRep(r.kartuKredit),
                    fmtRep(r.chargeKartuKredit),
                    fmtRep(nRep(h.pointPay)),
                    kodeAkun,
                    // Nama akun dari nota; bila kosong, ambil dari master EDC.
                    namaDariNota.ifBlank { namaAkunEdc[kodeAkun] ?: "" },
                    fmtRep(h.total),
                    fmtRep(nRep(h.sisa))
                )
            }

            // The total is summed from the header, while point and sisa go through nRep, the same
            // as in the rows.
            val total = isi.sumOf { it.total }
            val tunai = barisIsi.sumOf { it.second.tunai }
            val debet = barisIsi.sumOf { it.second.debetQris }
            val kartu = barisIsi.sumOf { it.second.kartuKredit }
            val mdr = barisIsi.sumOf { it.second.chargeKartuKredit }
            val point = isi.sumOf { nRep(it.pointPay) }
            val sisa = isi.sumOf { nRep(it.sisa) }
            gTotal += total
            gTunai += tunai
            gDebet += debet
            gKartu += kartu
            gMdr += mdr
            gPoint += point
            gSisa += sisa

            // A row as wide as the headers, with its label at index 1 under the date column. The
            // grand-total label sits at index 0.
            val subtotal = List(CARA_BAYAR_HEADERS.size) { i ->
                when (i) {
                    1 -> "SUBTOTAL " + isi.size + " nota"
                    3 -> fmtRep(tunai)
                    4 -> fmtRep(debet)
                    5 -> fmtRep(kartu)
                    6 -> fmtRep(mdr)
                    7 -> fmtRep(point)
                    10 -> fmtRep(total)
                    11 -> fmtRep(sisa)
                    else -> ""
                }
            }
            // The MDR value is appended only when it is positive. For example, a group with mdr 0
            // sends 3 values against the 4 header labels.
            val headData = if (mdr > 0.0) {
                listOf(kategori.label, isi.size.toString() + " nota", fmtRep(total), fmtRep(mdr))
            } else {
                listOf(kategori.label, isi.size.toString() + " nota", fmtRep(total))
            }
            groups.add(
                BoRepGroup(
                    listOf("Cara Bayar", "Jumlah Nota", "Total", "Charge MDR"),
                    headData,
                    CARA_BAYAR_HEADERS,
                    rows,
                    subtotalRow = subtotal
                )
            )
        }

        // This row sums every printed group. Skipped categories have no notes, so the grand total
        // still covers every filtered note.
        val grand = List(CARA_BAYAR_HEADERS.size) { i ->
            when (i) {
                0 -> "GRAND TOTAL"
                3 -> fmtRep(gTunai)
                4 -> fmtRep(gDebet)
                5 -> fmtRep(gKartu)
                6 -> fmtRep(gMdr)
                7 -> fmtRep(gPoint)
                10 -> fmtRep(gTotal)
                11 -> fmtRep(gSisa)
                else -> ""
            }
        }
        // The raw dari and sampai values are echoed here. The akhirHari form of sampai is used
        // only in the query.
        val keterangan = "Periode: " + dari + " s/d " + sampai +
            " \u2014 Tunai = uang yang masuk laci (bayar \u2212 non tunai \u2212 point \u2212 kembalian)."
        context.call.respond(
            BoRepData(
                true,
                "",
                "LAPORAN PENJUALAN CARA BAYAR",
                keterangan,
                footers = grand,
                groups = groups
            )
        )
    }
}
