/*
 * Resolves the lines of a purchase invoice to store items for the tenant found from the caller's
 * email. After the email and tenant checks, the JSON body is decoded and each line is looked up in
 * a fixed order: its barcode in the variant table, then in the multi-price table, then the barcode
 * itself as an item code. Lines with no direct hit are scored against the active item names
 * instead. The response holds one result per input line, in input order, with any name candidates
 * attached.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.server.RegistryService

internal class BoPembelianRoutesInstallBoPembelianRoutesClosure1x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = emailPbDariCall(call)
            // A blank email stops here through gagalPb, before any tenant lookup.
            if (email.isBlank()) return gagalPb("email wajib diisi")
            val db = tenant(registryService, email) ?: return run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            }
            // Any decode failure becomes null, so unreadable and incomplete bodies both end in the
            // same gagalPb reply.
            val req = try {
                boPbJson.decodeFromString<BoPembelianResolveFakturRequest>(call.receiveText())
            } catch (e: Exception) {
                null
            } ?: return gagalPb("Payload resolve tidak lengkap")
            // An empty item list succeeds at once, so the master name list is never loaded.
            if (req.items.isEmpty()) {
                call.respond(BoPembelianResolveFakturResponse(true, emptyList()))
                return
            }
            // A blank or whitespace-only location falls back to "TK" for every lookup below.
            val lokasi = req.lokasi.trim().ifBlank { "TK" }
            // Loaded once and reused for every line's name scoring.
            val namaMaster = db.barangDao().selectKodeNamaAktif()
            val hasil = req.items.map { item ->
                val barcode = item.barcode?.trim()?.takeIf { it.isNotEmpty() }
                val varian = barcode?.let { db.barangVarianDao().selectByBarcode(it) }
                // Barcode yang tidak ada di barang_varian dicek juga di tabel multi-harga
                // untuk mendapatkan kode barang terkait.
                val kodeBarangDariMultiHarga = if (varian == null && barcode != null)
                    db.barangMultiPriceDao().selectByBarcode(barcode).firstOrNull()?.kode?.trim()
                else null
                // If neither table knows the barcode, the barcode is tried as an item code, so a
                // line with no barcode ends up with no direct match.
                val kodeBarang = varian?.kodeBarang?.trim() ?: kodeBarangDariMultiHarga ?: barcode
                val barang = kodeBarang?.let { db.barangDao().selectByKodePreferLokasi(it, lokasi) }
                // Name matching runs only without a direct match: scores below 20 are dropped, and
                // the best five are kept in descending order.
                val kandidat = if (barang != null) emptyList() else {
                    val bersih = extractCleanNamaPb(item.nama)
                    namaMaster
                        .mapNotNull { kn -> kn.nama?.trim()?.takeIf { it.isNotEmpty() }?.let { kn to skorFuzzyNamaPb(bersih, it) } }
                        .filter { it.second >= 20 }
                        .sortedByDescending { it.second }
                        .take(5)
                        .map { (kn, s) ->
                            val b = db.barangDao().selectByKodePreferLokasi(kn.kode, lokasi)
                            BoPembelianFakturKandidat(kn.kode, b?.nama ?: kn.nama, b?.satuan, b?.hpp?.let { nPb(it) } ?: 0.0, b?.harga?.let { nPb(it) } ?: 0.0, s)
                        }
                }
                // Since candidates are sorted, only the first needs checking; a top score of 60
                // matches, while 59 leaves the line unmatched but still returns its candidates.
                val matched = barang != null || ((kandidat.firstOrNull()?.skor ?: 0) >= 60)
                val resolved = when {
                    barang != null -> barang
                    (kandidat.firstOrNull()?.skor ?: 0) >= 60 -> db.barangDao().selectByKodePreferLokasi(kandidat.first().kode, lokasi)
                    else -> null
                }
                BoPembelianFakturHasil(
                    inputBarcode = barcode,
                    inputNama = item.nama,
                    inputQty = item.qty,
                    inputHargaSatuan = item.hargaSatuan,
                    inputDiscount = item.discount,
                    inputSatuanFaktur = item.satuanFaktur,
                    inputKonversi = item.konversi,
                    matched = matched,
                    status = if (matched) "MATCHED" else if (barcode == null) "NO_BARCODE" else "NOT_FOUND",
                    fromFuzzy = matched && barang == null,
                    kodeBarang = resolved?.kode,
                    namaFinal = resolved?.nama,
                    idVarian = varian?.id,
                    ketVarian = varian?.let { listOfNotNull(it.nilai1?.takeIf { s -> s.isNotBlank() }, it.nilai2?.takeIf { s -> s.isNotBlank() }).joinToString(" / ").takeIf { s -> s.isNotBlank() } },
                    satuan = resolved?.satuan,
                    hpp = resolved?.hpp?.let { nPb(it) } ?: 0.0,
                    harga = resolved?.harga?.let { nPb(it) } ?: 0.0,
                    bkp = resolved?.bkp ?: 0,
                    kandidat = kandidat,
                )
            }
            call.respond(BoPembelianResolveFakturResponse(true, hasil))
        }
    }
}
