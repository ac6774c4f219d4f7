/*
 * Looks up an item for a purchase return and answers with everything a return form needs about it.
 * It checks the email and query, opens the tenant database, and tries to match the query as a
 * multi-price barcode, a variant barcode, a batch number, then an available unit. The first hit,
 * or else the raw query, gives the item code. That code loads the item, preferring the requested
 * location. The item's multi-prices, variants, available units and batches are then listed, and
 * stock and HPP for the effective location are resolved. Every failure sends its error and returns
 * at once, so nothing after it runs.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.hpp.MetodeHpp
import snr.keikopos.shared.hpp.hppTerpakai

/**
 * Lookup barang untuk retur pembelian (query `q` atau `kode`, opsional `lokasi`).
 *
 * Resolver barcode polymorphic, dicoba berurutan:
 *   1. MultiPrice
 *   2. Varian
 *   3. Batch (no_batch)
 *   4. Unit (hanya status TERSEDIA)
 *   5. Fallback: query dipakai langsung sebagai kode barang
 *
 * Barang dicari dengan selectByKodePreferLokasi memakai `lokasi` (default TK).
 */
internal class BoReturBeliRoutesInstallBoReturBeliRoutesClosure1x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    /**
     * Validation order matters: a missing email is reported before a missing query, and both are
     * checked before any database is opened.
     */
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = emailPbDariCall(call)
            if (email.isBlank()) {
                gagalRb("email wajib diisi")
                return
            }
            // `q` wins over `kode` whenever it is present, even if blank. For example,
            // `?q=%20&kode=ABC` gives q = " ", which trims to blank and fails the check below;
            // `kode` is never consulted.
            val q = call.request.queryParameters["q"]
                ?: call.request.queryParameters["kode"] ?: ""
            // Whitespace-only `lokasi` values also fall back to TK, because of the trim and
            // ifBlank.
            val queryArg = q.trim()
            // Default lokasi TK, bisa di-override via ?lokasi=.
            val lokasiArg = (call.request.queryParameters["lokasi"] ?: "TK").trim().ifBlank { "TK" }
            if (queryArg.isBlank()) {
                gagalRb("q wajib diisi")
                return
            }
            // A null tenant answers 404 with a BoAksiResponse instead of going through gagalRb.
            val db = tenant(registryService, email)
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }

            // Step 1-4: Polymorphic barcode resolution.
            val matchedMultiPrice = db.barangMultiPriceDao()
                .selectByBarcode(queryArg).firstOrNull()
            // Each resolver runs only when every earlier one found nothing, so at most one of the
            // four matched values is non-null and the first hit wins.
            val matchedVarian = if (matchedMultiPrice == null) {
                db.barangVarianDao().selectByBarcode(queryArg)
            } else null
            val matchedBatch = if (matchedMultiPrice == null && matchedVarian == null) {
                db.batchStockDao().selectByNoBatch(queryArg)
            } else null
            // A unit whose status is not TERSEDIA counts as no match, so the raw query is then
            // used as the item code.
            val matchedUnit = if (matchedMultiPrice == null && matchedVarian == null && matchedBatch == null) {
                db.barangUnitDao().selectByBarcode(queryArg)
                    ?.takeIf { it.status == "TERSEDIA" }
            } else null

            // The elvis order differs from the resolution order, but at most one match exists, so
            // the result is the same. If the query is batch "B01" with kodeBarang " BRG1 ", the
            // lookup code is "BRG1". If the matched record's code is null, the query itself is
            // used.
            val kodeUntukLookup: String = matchedVarian?.kodeBarang?.trim()
                ?: matchedBatch?.kodeBarang?.trim()
                ?: matchedUnit?.kodeBarang?.trim()
                ?: matchedMultiPrice?.kode?.trim()
                ?: queryArg

            // Query barang memprioritaskan row dengan lokasi yang diminta.
            val vBarang = db.barangDao().selectByKodePreferLokasi(kodeUntukLookup, lokasiArg)
                ?: run {
                    // This `return` leaves invoke, because run is inline. The message quotes the
                    // original query, not the resolved code.
                    gagalRb("Barang tidak ditemukan: $queryArg", HttpStatusCode.NotFound)
                    return
                }

            // Lokasi efektif = lokasi barang di row (atau fallback lokasiArg).
            val lokasiEfektif = vBarang.lokasi?.takeIf { it.isNotBlank() } ?: lokasiArg
            // satuan2 is always null in this response. The numeric fields pass through nRb, while
            // stok here is the item-level value, not the location value.
            val barang = BoPembelianBarang(
                kode = vBarang.kode,
                nama = vBarang.nama,
                satuan = vBarang.satuan,
                satuan2 = null,
                harga = nRb(vBarang.harga),
                hpp = nRb(vBarang.hpp),
                lastHpp = nRb(vBarang.lastHpp),
                bkp = vBarang.bkp,
                stocked = vBarang.stocked,
                stok = nRb(vBarang.stok),
            )

            // Daftar multi-price barang
            val multiPriceList = db.barangMultiPriceDao().selectByKode(barang.kode)
                .map {
                    // Uses the same mapping as matchedMultiPrice in the response below, so keep
                    // the two in sync.
                    BoPembelianMultiPrice(
                        id = it.id, kode = it.kode, satuan = it.satuan, qty = it.qty,
                        harga = it.harga, modal = it.harga, hargaGab = it.hargaGab,
                        barcode = it.barcode,
                    )
                }
            // varianList
            val varianList = db.barangVarianDao().selectByBarang(barang.kode)
                .map { v ->
                    val label = listOfNotNull(
                        v.nilai1?.takeIf { it.isNotBlank() },
                        v.nilai2?.takeIf { it.isNotBlank() },
                    ).joinToString(" / ").ifBlank { v.barcode ?: v.id }
                    // The label joins non-blank nilai1 and nilai2 with " / ". For nilai1 "Merah"
                    // and nilai2 "" it is "Merah". If both are empty, the barcode is used, or the
                    // id when the barcode is null.
                    BoPembelianVarian(
                        id = v.id, kodeBarang = v.kodeBarang, barcode = v.barcode,
                        nilai1 = v.nilai1, nilai2 = v.nilai2, labelGabung = label,
                        stok = v.stok,
                    )
                }
            // Daftar unit (serial/imei) TERSEDIA
            val unitList = db.barangUnitDao().selectByBarang(barang.kode)
                .filter { it.status == "TERSEDIA" && it.isDeleted == 0 }
                .map {
                    // This list also drops units with isDeleted != 0. The matched unit was checked
                    // for status only, so it need not appear here.
                    BoPembelianUnit(
                        id = it.id, kodeBarang = it.kodeBarang, barcode = it.barcode,
                        nama = it.nama, stok = it.stok, harga = it.harga,
                        status = it.status, lokasi = it.lokasi, noDo = it.noDo,
                        noTrxBeli = it.noTrxBeli,
                    )
                }
            // Daftar batch aktif barang
            val batchList = db.batchStockDao().selectByKodeList(listOf(barang.kode))
                .filter { it.isDeleted == 0 }
                .sortedWith(BoReturBeliRoutesInstallBoReturBeliRoutesInvokeSuspendInlinedSortedByClosure1x2x1())
                .map {
                    // Batches with a null lokasi are reported as TK. Their order comes from the
                    // separate comparator class.
                    BoPembelianBatch(
                        id = it.id, kodeBarang = it.kodeBarang, noBatch = it.noBatch,
                        lokasi = it.lokasi ?: "TK", tglExpired = it.tglExpired, stok = it.stok,
                    )
                }

            // A null nilai becomes "". With duplicate kode rows, associate keeps the last one. A
            // missing hpp.metode passes null to dariKode.
            val settings = db.settingTokoDao().selectAll().associate { it.kode to (it.nilai ?: "") }
            // Stock is read first by code and location, then by the id made by joining them with
            // no separator. For kode "BRG1" and location "TK" that id is "BRG1TK". When neither
            // row exists, stock is null, and hppTerpakai and the location stock fall back to the
            // item's own values.
            val metodeHpp = MetodeHpp.dariKode(settings["hpp.metode"])

            // Row stock untuk lokasi efektif; fallback ke selectById(kode + lokasi).
            val stock = db.stockDao().selectByKodeDanLokasi(barang.kode, lokasiEfektif)
                ?: db.stockDao().selectById("${barang.kode}${lokasiEfektif}")
            // HPP baris sesuai metode HPP toko.
            val hppBaris = hppTerpakai(
                metodeHpp,
                barang.hpp,
                stock?.hpp,
                stock?.lastHpp,
            )

            // Stok & HPP pada lokasi efektif, fallback ke data barang.
            val stokResponse = BoPembelianStokLokasi(
                lokasi = lokasiEfektif,
                stok = stock?.stok ?: barang.stok,
                hpp = stock?.hpp ?: barang.hpp,
                lastHpp = stock?.lastHpp ?: barang.lastHpp,
            )

            // ditemukan is always true here, because every not-found case already returned. The
            // top-level stok is the location stock, or the item stock when no stock row exists.
            call.respond(
                BoPembelianLookupResponse(
                    success = true,
                    ditemukan = true,
                    kode = barang.kode,
                    nama = barang.nama,
                    satuan = barang.satuan,
                    satuan2 = barang.satuan2,
                    stok = stokResponse.stok,
                    barang = barang,
                    lokasiEfektif = lokasiEfektif,
                    stokLokasi = stokResponse,
                    matchedMultiPrice = matchedMultiPrice?.let {
                        BoPembelianMultiPrice(
                            id = it.id, kode = it.kode, satuan = it.satuan, qty = it.qty,
                            harga = it.harga, modal = it.harga, hargaGab = it.hargaGab,
                            barcode = it.barcode,
                        )
                    },
                    matchedVarian = matchedVarian?.let { v ->
                        val label = listOfNotNull(
                            v.nilai1?.takeIf { it.isNotBlank() },
                            v.nilai2?.takeIf { it.isNotBlank() },
                        ).joinToString(" / ").ifBlank { v.barcode ?: v.id }
                        // Uses the same label rule as the variant list above.
                        BoPembelianVarian(
                            id = v.id, kodeBarang = v.kodeBarang, barcode = v.barcode,
                            nilai1 = v.nilai1, nilai2 = v.nilai2, labelGabung = label,
                            stok = v.stok,
                        )
                    },
                    matchedBatch = matchedBatch?.let {
                        // Uses the same TK fallback for lokasi as the batch list.
                        BoPembelianBatch(
                            id = it.id, kodeBarang = it.kodeBarang, noBatch = it.noBatch,
                            lokasi = it.lokasi ?: "TK", tglExpired = it.tglExpired, stok = it.stok,
                        )
                    },
                    matchedUnit = matchedUnit?.let {
                        // Mirrors the unit list mapping. This unit was not filtered on isDeleted.
                        BoPembelianUnit(
                            id = it.id, kodeBarang = it.kodeBarang, barcode = it.barcode,
                            nama = it.nama, stok = it.stok, harga = it.harga,
                            status = it.status, lokasi = it.lokasi, noDo = it.noDo,
                            noTrxBeli = it.noTrxBeli,
                        )
                    },
                    multiPrices = multiPriceList,
                    varians = varianList,
                    unitsTersedia = unitList,
                    batches = batchList,
                    hppTerpakai = hppBaris,
                )
            )
        }
    }
}
