/*
 * Resolves a scanned code for stock taking by trying it as a variant barcode, then as an available
 * unit barcode, then as a batch number, and finally as the item code itself. The item is then read
 * at the requested location from the tenant database chosen by the caller's email. Stock and cost
 * come from the location stock row when there is one, and otherwise from the item. The response
 * adds the matched variant, unit or batch, plus all of the item's variants, its available units
 * and its batches at that location.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Smart lookup barcode/SKU/noBatch → data barang di lokasi opname.
 */
internal class BoStockOpnameRoutesInstallBoStockOpnameRoutesClosure1x2(
  private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(routingContext: RoutingContext) {
    with(routingContext) {
      val email = emailPbDariCall(call)
      if (email.isBlank()) return gagalSo("email wajib diisi")
      // The "q" parameter wins over "kode". If both are missing, the value is an empty string,
      // which the blank check below rejects.
      val q = (call.request.queryParameters["q"]
        ?: call.request.queryParameters["kode"]
        ?: "").trim()
      val lokasi = lokasiOpname(call.request.queryParameters["lokasi"])
      if (q.isBlank()) return gagalSo("q wajib diisi")

      // A missing tenant database gets an explicit NotFound status, set before the failure body is
      // sent.
      val db = tenant(registryService, email) ?: run {
        call.response.status(HttpStatusCode.NotFound)
        return call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
      }

      val varian = db.barangVarianDao().selectByBarcode(q)
      // The unit lookup runs only when no variant matched. A unit whose status is not TERSEDIA
      // counts as no match, so the lookup falls through to batches.
      val unit = if (varian != null) null else db.barangUnitDao().selectByBarcode(q)
        ?.takeIf { it.status == "TERSEDIA" }
      // Batches are tried only when neither a variant nor a unit matched, so at most one of the
      // three is non-null.
      val batch = if (varian != null || unit != null) null
        else db.batchStockDao().selectByNoBatch(q)

      // If nothing matched, the raw query becomes the item code. For example, q "BRG01" is looked
      // up directly as item "BRG01".
      val kodeBarang = varian?.kodeBarang?.trim()
        ?: unit?.kodeBarang?.trim()
        ?: batch?.kodeBarang?.trim()
        ?: q

      val barang = db.barangDao().selectByKodeAndLokasi(kodeBarang, lokasi)
        ?: return gagalSo("Barang tidak ditemukan: $q di lokasi $lokasi", HttpStatusCode.NotFound)

      // The fallback looks up a stock row whose id is the item code joined with the location, for
      // example "BRG01" + "TK" gives "BRG01TK".
      val stockLoc = db.stockDao().selectByKodeDanLokasi(kodeBarang, lokasi)
        ?: db.stockDao().selectById(kodeBarang + lokasi)
      // Stock prefers the location row, then the item's own stock, then 0.0.
      val stokLokasi = stockLoc?.stok ?: barang.stok ?: 0.0
      // The location cost is used only when it is positive. A null or 0.0 value falls back to the
      // item's hpp, then to 0.0.
      val hppTerbaru = stockLoc?.hpp.takeIf { it != null && it > 0.0 } ?: barang.hpp ?: 0.0

      val barangLite = BoPembelianBarang(
        kode = barang.kode,
        nama = barang.nama,
        satuan = barang.satuan,
        satuan2 = null,
        harga = barang.harga ?: 0.0,
        hpp = barang.hpp ?: 0.0,
        lastHpp = barang.lastHpp ?: 0.0,
        bkp = barang.bkp,
        stocked = barang.stocked,
        stok = stokLokasi,
      )

      // Varian/unit/batch hasil pindai ikut dikirim; yang tidak cocok bernilai null.
      call.respond(
        BoPembelianLookupResponse(
          success = true,
          ditemukan = true,
          kode = barangLite.kode,
          nama = barangLite.nama,
          satuan = barangLite.satuan,
          satuan2 = barangLite.satuan2,
          stok = stokLokasi,
          barang = barangLite,
          lokasiEfektif = lokasi,
          stokLokasi = BoPembelianStokLokasi(
            lokasi = lokasi,
            stok = stokLokasi,
            hpp = hppTerbaru,
            lastHpp = stockLoc?.lastHpp ?: barang.lastHpp ?: 0.0,
          ),
          matchedUnit = unit?.let {
            BoPembelianUnit(
              it.id, it.kodeBarang, it.barcode, it.nama, it.stok,
              it.harga, it.status, it.lokasi, it.noDo, it.noTrxBeli,
            )
          },
          matchedVarian = varian?.let {
            // The label joins the non-blank values with " / ", as in "Merah / XL". When both are
            // blank it uses the barcode, or the id if there is no barcode.
            val labelVarian = listOfNotNull(
              it.nilai1?.takeIf { n -> n.isNotBlank() },
              it.nilai2?.takeIf { n -> n.isNotBlank() },
            ).joinToString(" / ").ifBlank { it.barcode ?: it.id }
            BoPembelianVarian(it.id, it.kodeBarang, it.barcode, it.nilai1, it.nilai2, labelVarian, it.stok)
          },
          matchedBatch = batch?.let {
            // A batch with no location is reported as "TK".
            BoPembelianBatch(it.id, it.kodeBarang, it.noBatch, it.lokasi ?: "TK", it.tglExpired, it.stok)
          },
          varians = db.barangVarianDao().selectByBarang(barangLite.kode).map {
            val labelVarian = listOfNotNull(
              it.nilai1?.takeIf { n -> n.isNotBlank() },
              it.nilai2?.takeIf { n -> n.isNotBlank() },
            ).joinToString(" / ").ifBlank { it.barcode ?: it.id }
            BoPembelianVarian(it.id, it.kodeBarang, it.barcode, it.nilai1, it.nilai2, labelVarian, it.stok)
          },
          unitsTersedia = db.barangUnitDao().selectByBarang(barangLite.kode).filter { it.status == "TERSEDIA" && it.isDeleted == 0 }.map {
            // Built only for units that passed the filter above, meaning status TERSEDIA and
            // isDeleted equal to 0.
            BoPembelianUnit(
              it.id, it.kodeBarang, it.barcode, it.nama, it.stok,
              it.harga, it.status, it.lokasi, it.noDo, it.noTrxBeli,
            )
          },
          batches = db.batchStockDao().selectByKodeList(listOf(barangLite.kode))
            .filter { it.isDeleted == 0 && (it.lokasi ?: lokasi) == lokasi }
            .sortedWith(BoStockOpnameRoutesInstallBoStockOpnameRoutesInvokeSuspendInlinedSortedByClosure1x2x1())
            .map { BoPembelianBatch(it.id, it.kodeBarang, it.noBatch, it.lokasi ?: "TK", it.tglExpired, it.stok) },
          hppTerpakai = hppTerbaru,
        )
      )
    }
  }
}
