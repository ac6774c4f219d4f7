/*
 * Looks up an item for a purchase by a scanned or typed code. It validates the email and code,
 * opens the tenant database, then tries the code as a multi-price barcode, a variant barcode, a
 * batch number and finally an available serial unit, stopping at the first hit. The item code from
 * that match, or the raw code if nothing matched, selects the item, preferring the requested
 * location. It then gathers the item's multi-prices, variants, available units, undeleted batches,
 * customer prices, location stock and applied cost, and sends them back in one response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.hpp.MetodeHpp
import snr.keikopos.shared.hpp.hppTerpakai

/** Lookup barang untuk pembelian berdasarkan kode/barcode (parameter q atau kode). */
internal class BoPembelianRoutesInstallBoPembelianRoutesClosure1x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.emailPbDariCall()
            if (email.isBlank()) return gagalPb("email wajib diisi")
            // The q parameter wins over kode. When both are missing the result is an empty string,
            // which the blank check below rejects.
            val kode = (call.request.queryParameters["q"] ?: call.request.queryParameters["kode"]).orEmpty().trim()
            // A missing or whitespace-only location falls back to "TK", so "  " becomes "TK".
            val lokasi = (call.request.queryParameters["lokasi"] ?: "TK").trim().ifBlank { "TK" }
            if (kode.isBlank()) return gagalPb("q wajib diisi")
            // An unknown tenant answers 404 with a BoAksiResponse rather than going through
            // gagalPb.
            val db = registryService.tenant(email) ?: return call.respond(
                HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan")
            )

            // ── Resolusi kode barang lewat beberapa jalur barcode. ──
            //    1) MultiPrice (satuan 2/3).
            val mp = db.barangMultiPriceDao().selectByBarcode(kode).firstOrNull()
            //    2) Varian.
            val varian = if (mp == null) db.barangVarianDao().selectByBarcode(kode) else null
            //    3) Batch (no_batch).
            val batch = if (mp == null && varian == null) db.batchStockDao().selectByNoBatch(kode) else null
            //    4) Unit serial (status TERSEDIA).
            val unit = if (mp == null && varian == null && batch == null)
                // A unit that exists but is not TERSEDIA counts as no match, so the lookup falls
                // back to the raw code.
                db.barangUnitDao().selectByBarcode(kode)?.takeIf { it.status == "TERSEDIA" } else null
            //    5) Resolve kode barang asli dari jalur barcode.
            val finalKode = varian?.kodeBarang?.trim()
                ?: batch?.kodeBarang?.trim()
                ?: unit?.kodeBarang?.trim()
                ?: mp?.kode?.trim()
                ?: kode
            //    6) Query barang pakai finalKode (atau q mentah kalau tidak ketemu barcode).
            val model = db.barangDao().selectByKodePreferLokasi(finalKode, lokasi)
                ?: return gagalPb("Barang tidak ditemukan: $kode", HttpStatusCode.NotFound)
            // The item's own non-blank location overrides the requested one. The stock lookup and
            // the response both use this value.
            val lokasiEfektif = model.lokasi?.takeIf { it.isNotBlank() } ?: lokasi
            val barang = BoPembelianBarang(
                kode = model.kode, nama = model.nama, satuan = model.satuan, satuan2 = null,
                harga = nPb(model.harga), hpp = nPb(model.hpp), lastHpp = nPb(model.lastHpp),
                bkp = model.bkp, stocked = model.stocked, stok = nPb(model.stok),
            )

            // Multi-price / varian / unit-tersedia / batch-list / harga-customer / hpp-terpakai / info stok.
            val multiPrices = db.barangMultiPriceDao().selectByKode(barang.kode).map {
                BoPembelianMultiPrice(it.id, it.kode, it.satuan, it.qty, it.harga, it.harga, it.hargaGab, it.barcode)
            }
            val varians = db.barangVarianDao().selectByBarang(barang.kode).map {
                // The label joins the non-blank nilai1 and nilai2 with " / ". For example, "Merah"
                // and "XL" give "Merah / XL", and "Merah" with a blank second value gives "Merah".
                // When both are blank, the barcode is used, or the id if there is no barcode.
                val label = listOfNotNull(it.nilai1?.takeIf { v -> v.isNotBlank() }, it.nilai2?.takeIf { v -> v.isNotBlank() })
                    .joinToString(" / ").ifBlank { it.barcode ?: it.id }
                BoPembelianVarian(it.id, it.kodeBarang, it.barcode, it.nilai1, it.nilai2, label, it.stok)
            }
            // Only units that are both TERSEDIA and not deleted are listed.
            val unitsTersedia = db.barangUnitDao().selectByBarang(barang.kode)
                .filter { it.status == "TERSEDIA" && it.isDeleted == 0 }
                .map { BoPembelianUnit(it.id, it.kodeBarang, it.barcode, it.nama, it.stok, it.harga, it.status, it.lokasi, it.noDo, it.noTrxBeli) }
            // Deleted batches are dropped before sorting, and a batch with no location is reported
            // as "TK".
            val batches = db.batchStockDao().selectByKodeList(listOf(barang.kode)).filter { it.isDeleted == 0 }
                .sortedWith(BoPembelianRoutesInstallBoPembelianRoutesInvokeSuspendInlinedSortedByClosure1x3x1())
                .map { BoPembelianBatch(it.id, it.kodeBarang, it.noBatch, it.lokasi ?: "TK", it.tglExpired, it.stok) }
            // Each price row is resolved first by treating customerTypeId as an id, then as a
            // name, so one row may cost two queries.
            val hargaCustomerList = db.barangHargaCustomerDao().selectByBarang(barang.kode).filter { it.isDeleted == 0 }
                .map { hc ->
                    val ct = db.customerTypeDao().selectById(hc.customerTypeId)
                            ?: db.customerTypeDao().selectByNama(hc.customerTypeId)
                    // If neither lookup finds a type, the raw customerTypeId is shown as the name.
                    val nama = ct?.nama ?: hc.customerTypeId
                    BoPembelianHargaCustomer(hc.customerTypeId, nama, ct?.nama, hc.harga)
                }
            // Settings become a key-to-value map, and null values are stored as empty strings.
            val setelan = db.settingTokoDao().selectAll().associate { it.kode to (it.nilai ?: "") }
            val metodeHpp = MetodeHpp.dariKode(setelan["hpp.metode"])
            // If no row matches code and location, the stock id is tried as their plain
            // concatenation, e.g. "B01" plus "TK" gives "B01TK".
            val stockRow = db.stockDao().selectByKodeDanLokasi(barang.kode, lokasiEfektif)
                ?: db.stockDao().selectById(barang.kode + lokasiEfektif)
            // The stock row's hpp and lastHpp are passed as null when no stock row was found.
            val hppBaris = hppTerpakai(metodeHpp, barang.hpp, stockRow?.hpp, stockRow?.lastHpp)
            // Each field falls back to the item-level value when there is no stock row.
            val stockInfo = BoPembelianStokLokasi(
                lokasi = lokasiEfektif,
                stok = stockRow?.stok ?: barang.stok,
                hpp = stockRow?.hpp ?: barang.hpp,
                lastHpp = stockRow?.lastHpp ?: barang.lastHpp,
            )

            // At most one matched field is non-null, because each barcode path runs only when all
            // earlier paths found nothing.
            call.respond(
                BoPembelianLookupResponse(
                    success = true, ditemukan = true,
                    kode = barang.kode, nama = barang.nama, satuan = barang.satuan, satuan2 = barang.satuan2,
                    stok = stockInfo.stok, barang = barang, lokasiEfektif = lokasiEfektif, stokLokasi = stockInfo,
                    matchedMultiPrice = mp?.let { price -> BoPembelianMultiPrice(price.id, price.kode, price.satuan, price.qty, price.harga, price.harga, price.hargaGab, price.barcode) },
                    matchedVarian = varian?.let { v ->
                        val label = listOfNotNull(v.nilai1?.takeIf { n -> n.isNotBlank() }, v.nilai2?.takeIf { n -> n.isNotBlank() })
                            .joinToString(" / ").ifBlank { v.barcode ?: v.id }
                        // This uses the same labelling rule as the variant list above.
                        BoPembelianVarian(v.id, v.kodeBarang, v.barcode, v.nilai1, v.nilai2, label, v.stok)
                    },
                    matchedBatch = batch?.let { b -> BoPembelianBatch(b.id, b.kodeBarang, b.noBatch, b.lokasi ?: "TK", b.tglExpired, b.stok) },
                    matchedUnit = unit?.let { u -> BoPembelianUnit(u.id, u.kodeBarang, u.barcode, u.nama, u.stok, u.harga, u.status, u.lokasi, u.noDo, u.noTrxBeli) },
                    multiPrices = multiPrices, varians = varians, unitsTersedia = unitsTersedia,
                    batches = batches, hargaCustomerList = hargaCustomerList, hppTerpakai = hppBaris,
                )
            )
        }
    }
}
