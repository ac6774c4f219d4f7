/*
 * Answers a back-office sales-return lookup. It takes the caller's email and a search code, opens
 * that email's store database, and matches the code against multi-price, variant, batch and unit
 * records before loading the item. It then gathers the item's prices, variants, available units
 * and batches, the store's HPP method and the stock row for the location, and sends them back in
 * one BoPembelianLookupResponse.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.hpp.MetodeHpp
import snr.keikopos.shared.hpp.hppTerpakai

/**
 * Used as a suspend route handler. registryService is used only to find the store database for the
 * caller's email.
 */
internal class BoReturJualRoutesInstallBoReturJualRoutesClosure1x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailPbDariCall(call)
            if (email.isBlank()) return gagalRj(this, "email wajib diisi")

            // "q" is read before "kode". If both are missing the value is empty, and the blank
            // check two lines down rejects it.
            val kode = (call.request.queryParameters["q"] ?: call.request.queryParameters["kode"] ?: "").trim()
            // A missing or blank location becomes "TK".
            val lokasi = call.request.queryParameters["lokasi"].orEmpty().trim().ifBlank { "TK" }
            if (kode.isBlank()) return gagalRj(this, "q wajib diisi")

            val db = tenant(registryService, email)
                ?: return call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))

            // Resolve varian / multi price / batch / unit barcode, berhenti pada kecocokan pertama
            val mp = db.barangMultiPriceDao().selectByBarcode(kode).firstOrNull()
            val varian = if (mp == null) db.barangVarianDao().selectByBarcode(kode) else null
            val batch = if (mp == null && varian == null) db.batchStockDao().selectByNoBatch(kode) else null
            val unit = if (mp == null && varian == null && batch == null)
                // A unit barcode counts as a match only when its status is "TERSEDIA". Otherwise
                // unit stays null and the raw code is used as the item code.
                db.barangUnitDao().selectByBarcode(kode)?.takeIf { it.status == "TERSEDIA" } else null

            // At most one of these matches is non-null, so the order here picks nothing. For
            // example, a batch number resolves to that batch's item code, and a code with no match
            // is tried as an item code itself.
            val kodeFinal = varian?.kodeBarang?.trim()
                ?: batch?.kodeBarang?.trim()
                ?: unit?.kodeBarang?.trim()
                ?: mp?.kode?.trim()
                ?: kode

            val barang = db.barangDao().selectByKodePreferLokasi(kodeFinal, lokasi)
                ?: return gagalRj(this, "Barang tidak ditemukan: $kode", HttpStatusCode.NotFound)

            // A null or blank item location falls back to the requested location.
            val lokasiEfektif = barang.lokasi?.takeIf { it.isNotBlank() } ?: lokasi

            // The fourth argument is null, so the response's satuan2 is always null.
            val katalog = BoPembelianBarang(
                barang.kode, barang.nama, barang.satuan, null,
                barang.harga.nRj(), barang.hpp.nRj(), barang.lastHpp.nRj(),
                barang.bkp, barang.stocked, barang.stok.nRj(),
            )

            val multiPrices = db.barangMultiPriceDao().selectByKode(katalog.kode).map {
                BoPembelianMultiPrice(it.id, it.kode, it.satuan, it.qty, it.harga, it.harga, it.hargaGab, it.barcode)
            }
            val varians = db.barangVarianDao().selectByBarang(katalog.kode).map {
                // Joins the non-blank values. For example, "Red" and "" give "Red". When both are
                // blank the label is the barcode, or the id when the barcode is null.
                val label = listOfNotNull(it.nilai1, it.nilai2).filter { n -> n.isNotBlank() }.joinToString(" / ")
                    .ifBlank { it.barcode ?: it.id }
                BoPembelianVarian(it.id, it.kodeBarang, it.barcode, it.nilai1, it.nilai2, label, it.stok)
            }
            val units = db.barangUnitDao().selectByBarang(katalog.kode).filter { it.status == "TERSEDIA" && it.isDeleted == 0 }.map {
                BoPembelianUnit(it.id, it.kodeBarang, it.barcode, it.nama, it.stok, it.harga, it.status, it.lokasi, it.noDo, it.noTrxBeli)
            }
            // Deleted batches are dropped and the rest are sorted with the comparator class. A
            // null batch location is shown as "TK".
            val batches = db.batchStockDao().selectByKodeList(listOf(katalog.kode)).filter { it.isDeleted == 0 }
                .sortedWith(BoReturJualRoutesInstallBoReturJualRoutesInvokeSuspendInlinedSortedByClosure1x2x1())
                .map { BoPembelianBatch(it.id, it.kodeBarang, it.noBatch, it.lokasi ?: "TK", it.tglExpired, it.stok) }

            // Settings with a null value map to an empty string. If a key appears twice, the last
            // row wins.
            val setelan = db.settingTokoDao().selectAll().associate { it.kode to it.nilai.orEmpty() }
            val metodeHpp = MetodeHpp.dariKode(setelan["hpp.metode"])

            // If no stock row matches by code and location, the concatenated id is tried instead,
            // for example "A01" plus "TK" gives "A01TK".
            val stok = db.stockDao().selectByKodeDanLokasi(katalog.kode, lokasiEfektif)
                ?: db.stockDao().selectById(katalog.kode + lokasiEfektif)

            // When no stock row exists, both stock HPP arguments are null.
            val hppBaris = hppTerpakai(metodeHpp, katalog.hpp, stok?.hpp, stok?.lastHpp)

            call.respond(BoPembelianLookupResponse(
                success = true,
                ditemukan = true,
                kode = katalog.kode,
                nama = katalog.nama,
                satuan = katalog.satuan,
                satuan2 = katalog.satuan2,
                stok = stok?.stok ?: katalog.stok,
                barang = katalog,
                lokasiEfektif = lokasiEfektif,
                stokLokasi = BoPembelianStokLokasi(lokasiEfektif, stok?.stok ?: katalog.stok, stok?.hpp ?: katalog.hpp, stok?.lastHpp ?: katalog.lastHpp),
                matchedMultiPrice = mp?.let { BoPembelianMultiPrice(it.id, it.kode, it.satuan, it.qty, it.harga, it.harga, it.hargaGab, it.barcode) },
                matchedVarian = varian?.let {
                    // Uses the same label rule as the full variant list.
                    val label = listOfNotNull(it.nilai1, it.nilai2).filter { n -> n.isNotBlank() }.joinToString(" / ").ifBlank { it.barcode ?: it.id }
                    BoPembelianVarian(it.id, it.kodeBarang, it.barcode, it.nilai1, it.nilai2, label, it.stok)
                },
                matchedBatch = batch?.let { BoPembelianBatch(it.id, it.kodeBarang, it.noBatch, it.lokasi ?: "TK", it.tglExpired, it.stok) },
                matchedUnit = unit?.let { BoPembelianUnit(it.id, it.kodeBarang, it.barcode, it.nama, it.stok, it.harga, it.status, it.lokasi, it.noDo, it.noTrxBeli) },
                multiPrices = multiPrices,
                varians = varians,
                unitsTersedia = units,
                batches = batches,
                hppTerpakai = hppBaris,
            ))
        }
    }
}
