/*
 * Handles one stock transfer lookup request. It reads the query, resolves the tenant database from
 * the caller's email, and turns the scanned text into a kode barang. It then loads the item, its
 * stock row and the active HPP at the source location and returns them in one
 * BoPembelianLookupResponse. Each early exit responds and returns from invoke, so nothing after it
 * runs. The matched variant, unit or batch goes back with the item, so the caller can see which
 * code matched.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Lookup barang untuk transfer stok (query `q` atau `kode`, `lokasi` = lokasi asal, default TK).
 * Kode dicoba sebagai barcode varian, barcode unit TERSEDIA, lalu nomor batch; selain itu dipakai
 * langsung sebagai kode barang. Stok dan HPP aktif diambil di lokasi asal.
 */
internal class BoTransferStockRoutesInstallBoTransferStockRoutesClosure1x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailPbDariCall(call)
            // `q` takes precedence over `kode`; when both are missing the result is an empty
            // string, which the blank check below rejects.
            val q = (call.request.queryParameters["q"] ?: call.request.queryParameters["kode"] ?: "").trim()
            val lokasiAsal = tsLokasi(call.request.queryParameters["lokasi"])
            // A blank email or code ends with 400 and success false, before any database is
            // opened.
            if (email.isBlank() || q.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, BoPembelianLookupResponse(false))
                return
            }
            // When no tenant database exists for the email, the answer is 404 with ditemukan left
            // at its default.
            val db = installBoTransferStockRoutesTenant(registryService, email) ?: run {
                call.respond(HttpStatusCode.NotFound, BoPembelianLookupResponse(false))
                return
            }
            val varian = db.barangVarianDao().selectByBarcode(q)
            // A unit is looked up only when no variant matched. A unit whose status is not
            // TERSEDIA is dropped, so its barcode falls through to the batch lookup.
            val unit = if (varian != null) null else db.barangUnitDao().selectByBarcode(q)?.takeIf { it.status == "TERSEDIA" }
            val batch = if (varian != null || unit != null) null else db.batchStockDao().selectByNoBatch(q)
            // The first non-null source wins, in the same order. When nothing matched, the trimmed
            // query itself, e.g. "BRG01", becomes the kode barang.
            val kodeBarang = varian?.kodeBarang?.trim() ?: unit?.kodeBarang?.trim() ?: batch?.kodeBarang?.trim() ?: q
            // An unknown kode answers 404 with ditemukan = false, even when a variant, unit or
            // batch matched.
            val vBarang = db.barangDao().selectByKodePreferLokasi(kodeBarang, lokasiAsal) ?: run {
                call.respond(HttpStatusCode.NotFound, BoPembelianLookupResponse(false, ditemukan = false))
                return
            }
            // When no row matches both kode and lokasi, the id formed by plain concatenation is
            // tried, e.g. "BRG01" + "TK" gives "BRG01TK". When no row exists at all, stok stays
            // 0.0.
            val stockRow = db.stockDao().selectByKodeDanLokasi(kodeBarang, lokasiAsal) ?: db.stockDao().selectById(kodeBarang + lokasiAsal)
            val stok = stockRow?.stok ?: 0.0
            // A null result becomes 0.0. This value is reported both in stokLokasi and as
            // hppTerpakai, while barang.hpp keeps the master HPP.
            val hpp = tsHppAktifAsal(db, kodeBarang, lokasiAsal, vBarang.hpp) ?: 0.0
            val barang = BoPembelianBarang(
                kode = vBarang.kode, nama = vBarang.nama, satuan = vBarang.satuan,
                harga = vBarang.harga ?: 0.0, hpp = vBarang.hpp ?: 0.0, lastHpp = vBarang.lastHpp ?: 0.0,
                bkp = vBarang.bkp, stocked = vBarang.stocked, stok = stok,
            )
            call.respond(
                BoPembelianLookupResponse(
                    success = true,
                    ditemukan = true,
                    kode = barang.kode,
                    nama = barang.nama,
                    satuan = barang.satuan,
                    stok = stok,
                    barang = barang,
                    lokasiEfektif = lokasiAsal,
                    stokLokasi = BoPembelianStokLokasi(lokasiAsal, stok, hpp, stockRow?.lastHpp ?: vBarang.lastHpp ?: 0.0),
                    matchedVarian = varian?.let {
                        // The label joins the non-blank nilai1 and nilai2 with " / ", e.g. "Merah
                        // / XL". When both are blank it falls back to the barcode, then to the id.
                        BoPembelianVarian(
                            it.id, it.kodeBarang, it.barcode, it.nilai1, it.nilai2,
                            listOfNotNull(it.nilai1?.takeIf { n -> n.isNotBlank() }, it.nilai2?.takeIf { n -> n.isNotBlank() })
                                .joinToString(" / ").ifBlank { it.barcode ?: it.id },
                            it.stok,
                        )
                    },
                    matchedBatch = batch?.let { BoPembelianBatch(it.id, it.kodeBarang, it.noBatch, it.lokasi, it.tglExpired, it.stok) },
                    matchedUnit = unit?.let {
                        BoPembelianUnit(it.id, it.kodeBarang, it.barcode, it.nama, it.stok, it.harga, it.status, it.lokasi, it.noDo, it.noTrxBeli)
                    },
                    hppTerpakai = hpp,
                )
            )
        }
    }
}
