/*
 * Resolves a scanned code to a single item in a tenant's database and answers with everything the
 * back-office sales screen needs about that item. It first checks the caller's email and the kode
 * query parameter, then selects the tenant database and tries several lookup tables in a fixed
 * order until one of them yields an item code. That code loads the item row, and the item's own
 * location, when set, replaces the requested location for the stock, cost and component lookups.
 * The related lists are loaded by item code and returned in one BoPenjualanLookupResponse,
 * together with the row that the scan itself matched.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.hpp.MetodeHpp
import snr.keikopos.shared.hpp.hppTerpakai
import kotlin.math.abs

/**
 * Looks up an item for back-office sales by a scanned code (multi-price barcode, variant barcode,
 * batch number, unit barcode or item code) and responds with its prices, stock and related rows.
 */
internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // When the email taken from the call is blank, the request is rejected before any
            // query parameter is read.
            val email = emailDariCall()
            if (email.isBlank()) {
                respondGagal("email wajib diisi")
                return
            }
            val kode = call.request.queryParameters["kode"].orEmpty().trim()
            // A blank or missing lokasi becomes "TK". customerKode defaults to "000" only when the
            // parameter is absent, so an empty value stays empty after trimming.
            val lokasi = call.request.queryParameters["lokasi"].orEmpty().trim().ifBlank { "TK" }
            val customerKode = (call.request.queryParameters["customerKode"] ?: "000").trim()
            if (kode.isBlank()) {
                respondGagal("kode wajib diisi")
                return
            }

            // A null result means no store database exists for this email. It gets a 404 response
            // instead of going through respondGagal.
            val db = tenant(registryService, email)
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoPenjualanAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }

            // The scanned code is tried in order: multi-price barcode, variant barcode, batch number, unit barcode.
            val mp = db.barangMultiPriceDao().selectByBarcode(kode).firstOrNull()
            // Each later lookup runs only when every earlier one found nothing, so at most one of
            // mp, varian, batch and unit is non-null.
            val varian = if (mp == null) db.barangVarianDao().selectByBarcode(kode) else null
            val batch = if (mp == null && varian == null) db.batchStockDao().selectByNoBatch(kode) else null
            val unit =
                if (mp == null && varian == null && batch == null) {
                    // A unit whose status is not "TERSEDIA" counts as not found, so the raw kode
                    // falls through and is used as an item code.
                    db.barangUnitDao().selectByBarcode(kode)?.takeIf { it.status == "TERSEDIA" }
                } else {
                    null
                }
            // The matched row supplies the trimmed item code. When nothing matched, the scanned
            // kode itself is used, so a plain item code still resolves.
            val finalKode = varian?.kodeBarang?.trim()
                ?: batch?.kodeBarang?.trim()
                ?: unit?.kodeBarang?.trim()
                ?: mp?.kode?.trim()
                ?: kode

            val vBarang = db.barangDao().selectByKodePreferLokasi(finalKode, lokasi)
            if (vBarang == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoPenjualanAksiResponse(false, "Barang tidak ditemukan: $kode"))
                return
            }
            // With lokasi "TK" and an item stored at "GD", the effective location is "GD". A null
            // or blank item location keeps the requested one.
            val lokasiEfektif = vBarang.lokasi?.takeIf { it.isNotBlank() } ?: lokasi

            val barang = BoPenjualanBarang(
                vBarang.kode,
                vBarang.nama,
                vBarang.satuan,
                vBarang.harga.nBo(),
                vBarang.hpp.nBo(),
                vBarang.lastHpp.nBo(),
                vBarang.ongkosAngkut,
                vBarang.bkp,
                vBarang.pointEnabled,
                vBarang.stocked,
                vBarang.stok.nBo(),
                vBarang.beratSatuan,
            )
            val multiPrices = db.barangMultiPriceDao()
                .selectByKode(barang.kode)
                .map { BoPenjualanMultiPrice(it.id, it.kode, it.satuan, it.qty, it.harga, it.harga, it.hargaGab, it.barcode) }
            // Example labels: nilai1 "Merah" and nilai2 "XL" give "Merah / XL". When both are
            // blank, the label is the barcode, or the id if the barcode is null. Every variant
            // carries the item's base price.
            val varians = db.barangVarianDao().selectByBarang(barang.kode).map { v ->
                BoPenjualanVarian(v.id, v.kodeBarang, v.barcode, v.nilai1, v.nilai2, listOfNotNull(v.nilai1?.takeIf { it.isNotBlank() }, v.nilai2?.takeIf { it.isNotBlank() }).joinToString(" / ").ifBlank { v.barcode ?: v.id }, v.stok, barang.harga)
            }
            val unitsTersedia = db.barangUnitDao().selectByBarang(barang.kode)
                .filter { it.status == "TERSEDIA" }
                .map { u -> BoPenjualanUnit(u.id, u.kodeBarang, u.barcode, u.nama, u.stok, u.harga, u.harga, u.status, u.lokasi) }
            // Only batches with isDeleted equal to 0 are kept, in the comparator's order. A
            // missing batch location is shown as "TK".
            val batches = db.batchStockDao().selectByKodeList(listOf(barang.kode))
                .filter { it.isDeleted == 0 }
                .sortedWith(BoPenjualanRoutesInstallBoPenjualanRoutesInvokeSuspendInlinedSortedByClosure1x4x1())
                .map { b -> BoPenjualanBatch(b.id, b.kodeBarang, b.noBatch, b.lokasi ?: "TK", b.tglExpired, b.stok) }
            val farmasi = db.barangFarmasiDao().selectByBarang(barang.kode)?.let {
                BoPenjualanFarmasi(it.kategoriObat, it.bentukSediaan, it.indikasi)
            }
            // customerKode is tried first as a customer code and then as an id. If neither
            // matches, a null customer is passed on.
            val customer = db.customerDao().selectByKode(customerKode) ?: db.customerDao().selectById(customerKode)
            val customerTypes = db.customerTypeDao().selectAllList()
            val bestPrice = bestPriceUntuk(db, barang, multiPrices, customer, customerTypes)
            // Takes the lowest positive price among the base price and the multi-prices. Example:
            // harga 10000 with multi-prices 9500 and 0 gives 9500. When no price is positive,
            // barang.harga is returned as is.
            val hargaTerendah = listOfNotNull(barang.harga.takeIf { it > 0 }, multiPrices.mapNotNull { it.harga?.takeIf { h -> h > 0 } }.minOrNull()).minOrNull() ?: barang.harga
            // Options from hargaOptionsUntuk come first. A positive multi-price is added with a
            // label such as "Pak (12.0)" only when no earlier option is within 0.01 of it, so a
            // duplicate price keeps the earlier label. A null satuan becomes "Satuan" and a null
            // qty becomes 1.0.
            val hargaOptions = buildList {
                addAll(hargaOptionsUntuk(db, barang))
                multiPrices.filter { (it.harga ?: 0.0) > 0 }.forEach {
                    val label = "${it.satuan ?: "Satuan"} (${it.qty ?: 1.0})"
                    if (none { o -> abs(o.harga - (it.harga ?: 0.0)) < 0.01 }) add(BoPenjualanHargaOpsi(label, it.harga ?: 0.0))
                }
            }
            val setelan = settingMap(db)
            // The "hpp.metode" setting picks the cost method used for the item's cost rows and for
            // each component's cost.
            val metodeHpp = MetodeHpp.dariKode(setelan["hpp.metode"])
            val hppBaris = hppBarisUntuk(db, metodeHpp, barang, lokasiEfektif)
            val hargaCustomer = db.barangHargaCustomerDao().selectByBarang(barang.kode)
                .filter { it.isDeleted == 0 }
                .map { hc ->
                    val ct = db.customerTypeDao().selectById(hc.customerTypeId) ?: db.customerTypeDao().selectByNama(hc.customerTypeId)
                    BoPenjualanHargaCustomer(hc.customerTypeId, ct?.nama ?: hc.customerTypeId, ct?.nama, hc.harga)
                }
            // Components are the non-deleted BOM rows whose produkJadi is this item and whose
            // tipeBom equals "KOMPONEN" in any case. Rows whose component item is missing are
            // dropped.
            val bomKomponen = db.billOfMaterialsDao().selectAllList()
                .filter { it.produkJadi == barang.kode && it.isDeleted == 0 && it.tipeBom.equals("KOMPONEN", true) }
                .mapNotNull { bom ->
                    val kb = db.barangDao().selectByKode(bom.kodeBahan) ?: return@mapNotNull null
                    hppBarisUntuk(db, metodeHpp, barang, lokasiEfektif)
                    // Component stock is read at the effective location, falling back to "TK".
                    // When no row exists, hppTerpakai receives null stock costs.
                    val kStock = db.stockDao().selectByKodeDanLokasi(bom.kodeBahan, lokasiEfektif) ?: db.stockDao().selectByKodeDanLokasi(bom.kodeBahan, "TK")
                    val hppTerpakai = hppTerpakai(metodeHpp, kb.hpp.nBo(), kStock?.hpp, kStock?.lastHpp)
                    BoPenjualanBomKomponen(kb.kode, kb.nama, bom.qty, bom.satuan, hppTerpakai, kb.harga, kb.harga)
                }
            // The stock row is looked up by code and location, and otherwise by an id that joins
            // the two, e.g. "BRG01" + "TK" gives "BRG01TK". Without a row, stock and costs come
            // from the item row.
            val stockRow = db.stockDao().selectByKodeDanLokasi(barang.kode, lokasiEfektif) ?: db.stockDao().selectById("${barang.kode}${lokasiEfektif}")
            val stockInfo = BoPenjualanStokLokasi(lokasiEfektif, stockRow?.stok ?: vBarang.stok.nBo(), stockRow?.hpp ?: vBarang.hpp.nBo(), stockRow?.lastHpp ?: vBarang.lastHpp.nBo())

            // The location stock is also sent as the top-level stock value, satuan fills two
            // fields, and the single row matched by the scan is echoed beside the full lists.
            call.respond(
                BoPenjualanLookupResponse(
                    true,
                    true,
                    barang.kode, barang.nama, barang.satuan, barang.satuan,
                    stockInfo.stok,
                    barang, lokasiEfektif, stockInfo,
                    mp?.let { BoPenjualanMultiPrice(it.id, it.kode, it.satuan, it.qty, it.harga, it.harga, it.hargaGab, it.barcode) },
                    varian?.let { v -> BoPenjualanVarian(v.id, v.kodeBarang, v.barcode, v.nilai1, v.nilai2, listOfNotNull(v.nilai1?.takeIf { it.isNotBlank() }, v.nilai2?.takeIf { it.isNotBlank() }).joinToString(" / ").ifBlank { v.barcode ?: v.id }, v.stok, barang.harga) },
                    batch?.let { b -> BoPenjualanBatch(b.id, b.kodeBarang, b.noBatch, b.lokasi ?: "TK", b.tglExpired, b.stok) },
                    unit?.let { u -> BoPenjualanUnit(u.id, u.kodeBarang, u.barcode, u.nama, u.stok, u.harga, u.harga, u.status, u.lokasi) },
                    multiPrices, varians, unitsTersedia, batches, hargaCustomer, bomKomponen, farmasi, stockInfo,
                    bestPrice,
                    hargaTerendah,
                    hargaOptions,
                    hppBaris,
                )
            )
        }
    }
}
