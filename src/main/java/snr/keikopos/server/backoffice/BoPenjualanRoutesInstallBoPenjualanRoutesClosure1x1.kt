/*
 * Serves a back-office sales setup request as a suspend function over a Ktor RoutingContext. It
 * reads the caller's email, finds that store's database through the registry service, and loads
 * company, settings, bank, location, customer type, salesman and default customer data. It also
 * works out the next sale and sales order numbers. The email check and database lookup run first,
 * so a failure ends the call before any read.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Memuat data master POS + nomor otomatis (nextNoTrx & nextNoOrder).
 */
internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailDariCall(this)
            // Each failure exit returns the respond call, so nothing after it runs once the error
            // is sent.
            if (email.isBlank()) return respondGagal("email wajib diisi")
            // A missing or blank terminalId query parameter becomes "K1", which starts the sale
            // number prefix.
            val terminalId = call.request.queryParameters["terminalId"]?.trim().orEmpty().ifBlank { "K1" }

            val db = tenant(registryService, email)
                ?: return call.respond(HttpStatusCode.NotFound, BoPenjualanAksiResponse(false, "Database toko tidak ditemukan"))

            val perusahaan = db.perusahaanDao().getPerusahaan()
            val setting = settingMap(db)
            val banks = muatBoBankList(db)
            // Only location codes are kept; an empty table yields the single code "TK".
            val lokasiList = db.lokasiDao().selectAllList().map { it.kode }.ifEmpty { listOf("TK") }
            val customerTypes = db.customerTypeDao().selectAllActive().map {
                BoPenjualanCustomerType(it.id, it.nama, it.isDefault, it.sortOrder)
            }
            val salesmanList = db.jualOrderHeadDao().selectSalesmanList()

            // Customer default: cari kode 000, fallback ke customer pertama.
            val defaultCustomer = db.customerDao().selectByKode("000")
                ?: db.customerDao().selectAllList().firstOrNull()

            // Nomor penjualan (NoTrx) berikutnya — format: <TerminalId><6 digit tanggal><4 digit urut>
            val today = boHariIni()
            // Dashes are removed and the last six characters kept, so an eight-digit dashed date
            // keeps only its final six digits.
            val datePrefix = today.replace("-", "").takeLast(6)
            val trxPrefix = terminalId + datePrefix
            val lastTrx = db.jualDao().getMaxNoTrxWithPrefix(trxPrefix)
            // The sequence is the last four characters of the highest number with this prefix, or
            // 0 when none exists or the tail is not numeric; a top number ending 0041 gives 0042,
            // and a fresh prefix gives 0001.
            val trxSeq = lastTrx?.takeLast(4)?.toIntOrNull() ?: 0
            // padStart only pads, so after sequence 9999 the tail grows to five digits.
            val nextNoTrx = trxPrefix + (trxSeq + 1).toString().padStart(4, '0')

            // Nomor sales order berikutnya — format: SO<6 digit tanggal><4 digit urut>
            val orderPrefix = "SO" + datePrefix
            // Sales orders keep their own "SO" sequence, independent of the terminal, read from
            // the order header table.
            val lastOrder = db.jualOrderHeadDao().getMaxNoTrxWithPrefix(orderPrefix)
            val orderSeq = lastOrder?.takeLast(4)?.toIntOrNull() ?: 0
            val nextNoOrder = orderPrefix + (orderSeq + 1).toString().padStart(4, '0')

            // Flags that default to "1" stay true unless the stored value is exactly "0";
            // flexiblePrice is true only for exactly "1".
            call.respond(
                BoPenjualanInitResponse(
                    perusahaan = perusahaan?.let {
                        // When there is no company row, perusahaan is sent as null.
                        BoPenjualanPerusahaan(it.naPer, it.alamat, it.tlp, it.npwp, it.pkp, it.ppnVal, it.tipeUsaha)
                    },
                    settings = BoPenjualanSettings(
                        tipePpn = settingOr(setting, "ppn.tipe", "INCLUDED"),
                        metodeHpp = settingOr(setting, "hpp.metode", "RATA_RATA"),
                        pointKonversi = setting["point.konversi"]?.toDoubleOrNull() ?: 0.0,
                        stokPencarian = settingOr(setting, "tampilan.stokPencarian", "SEMUA"),
                        wajibSalesOrder = setting["penjualan.wajibSalesOrder"] == "1" || setting["wajibSalesOrder"] == "true",
                        autoQty = (setting["pos.autoQty"] ?: "1") != "0",
                        autoSatuan = (setting["pos.autoSatuan"] ?: "1") != "0",
                        autoDisc = (setting["pos.autoDisc"] ?: "1") != "0",
                        manualPrice = (setting["pos.manualPrice"] ?: "1") != "0",
                        flexiblePrice = (setting["pos.flexiblePrice"] ?: "0") == "1",
                        sellBelowLowest = (setting["pos.sellBelowLowest"] ?: "1") != "0",
                        jualStokKosong = (setting["pos.jualStokKosong"] ?: "1") != "0",
                        multiLokasi = (setting["pos.multiLokasi"] ?: "1") != "0",
                        voidSupervisorLimit = setting["pos.voidSupervisorLimit"]?.toDoubleOrNull() ?: 0.0,
                        peringatanPiutang = (setting["pos.peringatanPiutang"] ?: "1") != "0",
                        strukFooter = settingOr(setting, "struk.footer", "Terima kasih atas kunjungan Anda"),
                    ),
                    banks = banks,
                    lokasiList = lokasiList,
                    customerTypes = customerTypes,
                    salesmanList = salesmanList,
                    defaultCustomer = pelangganRef(defaultCustomer),
                    nextNoTrx = nextNoTrx,
                    nextNoOrder = nextNoOrder,
                )
            )
        }
    }
}

/**
 * Missing or blank values fall back to the default; flags read straight from the map get no blank
 * check.
 */
private fun settingOr(setting: Map<String, String>, kode: String, default: String): String =
    setting[kode]?.takeIf { it.isNotBlank() } ?: default
