/*
 * Answers a backoffice lookup by resolving the caller's tenant database from the request email,
 * then matching the query text against a variant barcode, an available unit barcode and a batch
 * number, in that order. If none of these match, the query itself is used as the item code. It
 * reports the item, the stock and cost at the location it settles on, and whatever variant, unit
 * or batch record matched.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Wraps the lookup as a suspend route handler so it can be registered with the shared
 * registryService it holds.
 */
internal class BoPecahStockRoutesInstallBoPecahStockRoutesClosure1x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        context.boPecahStockLookup(registryService)
    }
}

private suspend fun RoutingContext.boPecahStockLookup(registryService: RegistryService) {
    val emailPb = emailPbDariCall(call)
    // A blank caller email is rejected with 400 before any database work.
    if (emailPb.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(BoPembelianLookupResponse(false))
        return
    }
    // "q" takes precedence over "kode"; if both are absent the empty string is rejected below.
    val kode = call.request.queryParameters["q"]
        ?: call.request.queryParameters["kode"]
        ?: ""
    val q = kode.trim()
    val lokasiBackoffice = pecahLokasi(call.request.queryParameters["lokasi"])
    if (q.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(BoPembelianLookupResponse(false))
        return
    }
    // A null tenant database means the email maps to no tenant, answered with 404.
    val db = installBoPecahStockRoutesTenant(registryService, emailPb)
    if (db == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(BoPembelianLookupResponse(false))
        return
    }

    // The query is tried as a variant barcode, then an available unit barcode, then a batch number.
    val varianByBarcode = db.barangVarianDao().selectByBarcode(q)
    // A unit barcode that exists but whose status is not "TERSEDIA" is ignored, so the lookup
    // falls through to the batch search.
    val unitByBarcode = if (varianByBarcode != null) null else db.barangUnitDao().selectByBarcode(q)?.takeIf { it.status == "TERSEDIA" }
    val batchByNoBatch = if (varianByBarcode != null || unitByBarcode != null) null else db.batchStockDao().selectByNoBatch(q)
    // If nothing matched, the raw query is treated as the item code: "ABC" searches items with
    // code "ABC".
    val kodeBarang = varianByBarcode?.kodeBarang?.trim()
        ?: unitByBarcode?.kodeBarang?.trim()
        ?: batchByNoBatch?.kodeBarang?.trim()
        ?: q
    // An unknown item answers 404 with ditemukan false, separating it from the earlier failures.
    val vBarang = db.barangDao().selectByKodePreferLokasi(kodeBarang, lokasiBackoffice)
    if (vBarang == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(BoPembelianLookupResponse(false, ditemukan = false))
        return
    }

    // The item's own location overrides the requested one.
    val lokasi = pecahLokasi(vBarang.lokasi ?: lokasiBackoffice)
    val stockRow = db.stockDao().selectByKodeDanLokasi(kodeBarang, lokasi)
        ?: db.stockDao().selectById(kodeBarang + lokasi)
    // The item's hpp is passed in, and a null result becomes 0.0.
    val m = pecahHppAktif(db, kodeBarang, lokasi, vBarang.hpp) ?: 0.0
    // Stock comes from the location row first, then the item record, then 0.0.
    val stok = stockRow?.stok ?: vBarang.stok ?: 0.0
    val barang = BoPembelianBarang(
        kode = vBarang.kode,
        nama = vBarang.nama,
        satuan = vBarang.satuan,
        harga = vBarang.harga ?: 0.0,
        hpp = vBarang.hpp ?: 0.0,
        lastHpp = vBarang.lastHpp ?: 0.0,
        bkp = vBarang.bkp,
        stocked = vBarang.stocked,
        stok = stok
    )
    val stokLokasi = BoPembelianStokLokasi(
        lokasi = lokasi,
        stok = stok,
        hpp = m,
        lastHpp = stockRow?.lastHpp ?: vBarang.lastHpp ?: 0.0
    )

    val varian = if (varianByBarcode != null) {
        BoPembelianVarian(
            id = varianByBarcode.id,
            kodeBarang = varianByBarcode.kodeBarang,
            barcode = varianByBarcode.barcode,
            nilai1 = varianByBarcode.nilai1,
            nilai2 = varianByBarcode.nilai2,
            labelGabung = listOfNotNull(
                varianByBarcode.nilai1?.takeIf { it.isNotBlank() },
                varianByBarcode.nilai2?.takeIf { it.isNotBlank() }
            ).joinToString(" / ").ifBlank { varianByBarcode.barcode ?: varianByBarcode.id },
            stok = varianByBarcode.stok
        )
    } else null
    val batch = if (batchByNoBatch != null) {
        BoPembelianBatch(
            id = batchByNoBatch.id,
            kodeBarang = batchByNoBatch.kodeBarang,
            noBatch = batchByNoBatch.noBatch,
            lokasi = batchByNoBatch.lokasi ?: "TK",
            tglExpired = batchByNoBatch.tglExpired,
            stok = batchByNoBatch.stok
        )
    } else null
    val unit = unitByBarcode?.let {
        BoPembelianUnit(
            id = it.id,
            kodeBarang = it.kodeBarang,
            barcode = it.barcode,
            nama = it.nama,
            stok = it.stok,
            harga = it.harga,
            status = it.status,
            lokasi = it.lokasi,
            noDo = it.noDo,
            noTrxBeli = it.noTrxBeli
        )
    }
    // Because the lookups short-circuit, at most one of the matched variant, batch and unit fields
    // is non-null.
    call.respond(
        BoPembelianLookupResponse(
            success = true,
            ditemukan = true,
            kode = barang.kode,
            nama = barang.nama,
            satuan = barang.satuan,
            stok = stok,
            barang = barang,
            lokasiEfektif = lokasi,
            stokLokasi = stokLokasi,
            matchedVarian = varian,
            matchedBatch = batch,
            matchedUnit = unit,
            hppTerpakai = m
        )
    )
}
