/*
 * Serves a back-office product and price list for one tenant store, chosen by the email query
 * parameter, as a flat table of string rows. Active, non-deleted items are narrowed by optional
 * exact-match filters and then sorted. Customer-type price columns are derived only from stored
 * per-customer prices that are positive. Rows are grouped by product type and then by jenis, with
 * label rows between groups, and each item row is followed by its multi-price and variant
 * sub-rows. Every row has the same width as the header list.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.server.RegistryService

/** Daftar Produk + Harga. Sub-baris varian & multi-price di-nest di bawah barang. */
internal class BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesClosure1x8(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email   = call.request.queryParameters["email"]?.trim().orEmpty()
            // A missing or whitespace-only email ends the request with 400 before any database
            // access.
            if (email.isBlank()) { call.response.status(HttpStatusCode.BadRequest); call.respond(gagal("email wajib diisi")); return }
            // An email with no registered tenant database ends the request with 404.
            val tenantDb   = registryService.getTenantDb(email) ?: run { call.response.status(HttpStatusCode.NotFound); call.respond(gagal("Database toko tidak ditemukan")); return }
            val jenisQ     = call.request.queryParameters["jenis"]?.trim().orEmpty()
            val supplierQ  = call.request.queryParameters["supplier"]?.trim().orEmpty()
            val lokasiQ    = call.request.queryParameters["lokasi"]?.trim().orEmpty()
            val barangQ    = call.request.queryParameters["barang"]?.trim().orEmpty()

            // A blank filter parameter disables that filter, and a non-blank one must match the
            // field exactly, without case folding.
            val barangList = tenantDb.barangDao().selectAllVBarang()
                .filter  { it.isDeleted == 0 && it.status == 1 }
                .filter  { jenisQ.isBlank()    || it.jenis    == jenisQ }
                .filter  { supplierQ.isBlank() || it.supplier == supplierQ }
                .filter  { lokasiQ.isBlank()   || it.lokasi   == lokasiQ }
                .filter  { barangQ.isBlank()   || it.kode     == barangQ }
                .sortedWith(BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesInvokeSuspendInlinedSortedByClosure1x8x1())

            val jenisNameMap   = tenantDb.jenisDao().selectAllList().associate { it.kode to (it.nama ?: it.kode) }

            val customerTypes  = tenantDb.customerTypeDao().selectAllActive()
            val customerTypeById: Map<String, String?> = customerTypes.associate { it.id to it.nama }
            val allCtNames:    Set<String> = customerTypes.mapNotNull { it.nama }.toSet()

            // Load semua BarangHargaCustomer sekali (batch), lalu kelompokkan per kodeBarang
            val hargaCustomerByKode: Map<String, List<BarangHargaCustomerEntity>> =
                tenantDb.barangHargaCustomerDao().selectAll().groupBy { it.kodeBarang }

            // Kumpulkan dinamis: tentukan kolom harga dari data nyata di BHC.
            // customerTypeId di BHC bisa berupa id atau nama customer type.
            val dynamicCtNames = linkedSetOf<String>()
            // A stored customerTypeId is resolved first as an active type id, then accepted as-is
            // if it equals an active type name. Rows that resolve to neither, or whose price is
            // not above zero, are dropped. If one item has two rows for the same type, the later
            // row wins in toMap.
            val hargaMapByKode: Map<String, Map<String, Double>> =
                barangList.associate { b ->
                    val perCt = hargaCustomerByKode[b.kode].orEmpty().mapNotNull { bhc ->
                        val nama = customerTypeById[bhc.customerTypeId]
                            ?: bhc.customerTypeId.takeIf { allCtNames.contains(it) }
                        // Only types that give some item a positive price become columns, in the
                        // order they are first met across the sorted item list.
                        if (nama != null && bhc.harga > 0.0) { dynamicCtNames.add(nama); nama to bhc.harga }
                        else null
                    }.toMap()
                    b.kode to perCt
                }
            // If no item has a positive customer price, this list is empty and the table has only
            // the four base columns.
            val customerTypeNames = dynamicCtNames.toList()

            // Load multi-price & varian sekali, kelompokkan per kode barang
            val multiPriceByKode = tenantDb.barangMultiPriceDao().selectAll().groupBy { it.kode?.trim() ?: "" }
            val varianByKode     = tenantDb.barangVarianDao().selectAll()
                .filter { it.isDeleted == 0 }
                .groupBy { it.kodeBarang }

            // With two customer types the width is 4 + 2 = 6. Every row built below must have
            // exactly this many cells.
            val baseHeaders = buildList {
                add("Kode"); add("Nama"); add("Sat"); add("Harga")
                customerTypeNames.forEach { add("H.$it") }
            }

            // Atur baris: grup per TIPE PRODUK → per jenis.
            val result = mutableListOf<List<String>>()
            // An item with no tipeProduk is listed under PERSEDIAAN.
            val produkByTipe = barangList.groupBy { it.tipeProduk ?: "PERSEDIAAN" }
            produkByTipe.toSortedMap(BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesInvokeSuspendInlinedCompareByClosure1x8x1()).forEach { (tipe, kelompokForTipe) ->
                fun addLabel(text: String) = result.add(List(baseHeaders.size) { i -> if (i == 0) text else "" })
                addLabel("TIPE PRODUK : ${labelTipeProduk(tipe)}")
                // An item with no jenis groups under the empty key, which sorts before every other
                // jenis.
                kelompokForTipe.groupBy { it.jenis ?: "" }.toSortedMap().forEach { (jenisKode, items) ->
                    if (items.isEmpty()) return@forEach
                    addLabel("${judulJenisRep(jenisKode, jenisNameMap)} (${items.size})")
                    items.forEach { b ->
                        val hm = hargaMapByKode[b.kode].orEmpty()
                        result.add(buildList {
                            add(b.kode); add(b.nama ?: ""); add(b.satuan ?: ""); add(fmtRep(nRep(b.harga)))
                            // A customer type with no price for this item shows 0.0 after
                            // formatting.
                            customerTypeNames.forEach { ctName -> add(fmtRep(hm[ctName] ?: 0.0)) }
                        })
                        // Sub-baris multi-price
                        multiPriceByKode[b.kode].orEmpty().forEach { mp ->
                            val q = nRep(mp.qty)
                            // The unit label is the satuan followed by the formatted quantity in
                            // parentheses.
                            val satuanLabel = "${mp.satuan ?: ""}(${fmtRep(q)})"
                            result.add(buildList {
                                add(mp.barcode ?: ""); add(""); add(satuanLabel); add(fmtRep(nRep(mp.harga)))
                                customerTypeNames.forEach { ctName ->
                                    val baseH = hm[ctName] ?: 0.0
                                    // Each customer-type cell is the quantity times the item's
                                    // base price for that type. For example, qty 12 and a price of
                                    // 1000 give 12000. It is 0 when the type has no price.
                                    add(fmtRep(if (baseH > 0) q * baseH else 0.0))
                                }
                            })
                        }
                        // Sub-baris varian
                        varianByKode[b.kode].orEmpty().forEach { v ->
                            val label = buildString { append(v.nilai1 ?: ""); if (v.nilai2 != null) append(" / ${v.nilai2}") }
                            result.add(buildList {
                                // A variant with no own price shows the parent item's price, and
                                // its customer-type cells are left blank.
                                add(v.barcode ?: ""); add("↳ $label"); add(""); add(fmtRep(v.harga ?: nRep(b.harga)))
                                customerTypeNames.forEach { _ -> add("") }
                            })
                        }
                    }
                }
            }
            // The print date comes from the server's default time zone.
            call.respond(BoRepData(true, "", "DAFTAR PRODUK", "Dicetak: ${LocalDate.now()}", baseHeaders, rows = result))
        }
    }
}
