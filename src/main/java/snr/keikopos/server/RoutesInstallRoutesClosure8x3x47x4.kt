/*
 * Serves one page of a tenant's product catalog. The request is authorised against the email path
 * parameter, that tenant's database is opened, and a KatalogHalamanRequest body is read. The total
 * match count is taken from KatalogHalamanCache or counted once and stored. The requested page is
 * always read fresh. For codes on the page that have no active variant, stock figures are replaced
 * by summed per-location book stock. Variants, batches, units, customer prices and supplier names
 * for the same codes are added to the response.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.max
import snr.keikopos.db.maintenance.bacaStokBukuPerLokasiKodeList
import snr.keikopos.models.HargaPelangganBaris
import snr.keikopos.models.KatalogHalamanRequest
import snr.keikopos.models.KatalogHalamanResponse
import snr.keikopos.models.toModel
import snr.keikopos.models.toUnitModel
import snr.keikopos.models.toVarianModel
import snr.keikopos.shared.laporan.timpaStokBukuBarisStok
import snr.keikopos.shared.laporan.timpaStokBukuKatalogBarang

/**
 * Implements the suspend route handler type directly, so the routing setup can register an
 * instance as a route body.
 */
internal class RoutesInstallRoutesClosure8x3x47x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // The `!!` throws if the route has no email parameter, before any auth check runs.
            val email = call.parameters["email"]!!
            if (!requireValidAuth(call, email)) {
                call.respond(HttpStatusCode.Unauthorized)
                return
            }
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            // A body that fails to deserialize gets 400 with the exception message appended to the
            // text.
            val req = try {
                call.receive<KatalogHalamanRequest>()
            } catch (e: Exception) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("Body harus KatalogHalamanRequest: ${e.message}")
                return
            }
            // Page size is clamped, so 0 becomes 1 and 500 becomes 200. A negative offset becomes
            // 0.
            val limit = req.limit.coerceIn(1, 200).toLong()
            val offset = max(0, req.offset).toLong()
            val tipeProduk = req.tipeProduk.trim()
            // Splits on runs of whitespace and keeps at most four words. For example, "  kopi
            // susu " gives w1="kopi" and w2="susu", while w3 and w4 stay empty.
            val words = req.query.trim()
                .split(Regex("\\s+"))
                .filter { it.isNotBlank() }
                .take(4)
            val w1 = words.getOrElse(0) { "" }
            val w2 = words.getOrElse(1) { "" }
            val w3 = words.getOrElse(2) { "" }
            val w4 = words.getOrElse(3) { "" }

            // Cache hanya total count.
            val cacheKey = KatalogHalamanCache.kunci(email, tipeProduk, w1, w2, w3, w4)
            // The cache key leaves out limit and offset, so every page of the same search shares
            // one cached total. Only a miss runs the count query.
            val total = KatalogHalamanCache.ambil(cacheKey) ?: run {
                val count = db.barangDao().selectVBarangFilteredCount(w1, w2, w3, w4, tipeProduk)
                KatalogHalamanCache.simpan(cacheKey, count)
                count
            }

            // Paged fetch — selalu fresh data untuk setiap user
            val items = db.barangDao().selectVBarangFilteredPaged(w1, w2, w3, w4, tipeProduk, limit, offset)

            val kodeList = items.map { it.kode }.distinct()
            val stokBukuList = if (kodeList.isEmpty()) emptyList()
                else db.stockDao().selectByKodeList(kodeList).map { toModel(it) }
            // Codes that have at least one variant row with isDeleted == 0 keep their own stock.
            // Every other code on the page is overridden with book stock.
            val kodeVarian = if (kodeList.isEmpty()) emptySet()
                else db.barangVarianDao().selectByKodeList(kodeList)
                    .filter { it.isDeleted == 0 }.mapNotNull { it.kodeBarang }.toSet()
            // Kode tanpa varian: stok diganti dengan nilai buku per lokasi.
            val kodeBukuOverride = kodeList.filter { it !in kodeVarian }

            val t0 = System.currentTimeMillis()
            val stokBukuAll = if (kodeBukuOverride.isEmpty()) null
                else bacaStokBukuPerLokasiKodeList(db, kodeBukuOverride)
            val t1 = System.currentTimeMillis()
            // Keys are grouped by the text before the first '|' and their values summed. For
            // example, "A|L1"=3 and "A|L2"=2 give A=5.
            val stokBukuByKode = if (stokBukuAll.isNullOrEmpty()) emptyMap()
                else stokBukuAll.entries.groupBy { it.key.substringBefore('|') }
                    .mapValues { (_, rows) -> rows.sumOf { it.value.toDouble() } }
            // The per-code totals and the raw per-key map are both passed to the stock-row
            // override, while the page items get only the totals.
            val stokFinal = stokBukuList.timpaStokBukuBarisStok(stokBukuByKode, stokBukuAll, kodeVarian)
            val itemsFinal = items.timpaStokBukuKatalogBarang(stokBukuByKode, kodeVarian)
            val t2 = System.currentTimeMillis()

            val varianList = if (kodeList.isEmpty()) emptyList()
                else db.barangVarianDao().selectByKodeList(kodeList).map { toVarianModel(it) }
            val batchList  = if (kodeList.isEmpty()) emptyList()
                else db.batchStockDao().selectByKodeList(kodeList).map { toModel(it) }
            val unitList   = if (kodeList.isEmpty()) emptyList()
                else db.barangUnitDao().selectByKodeList(kodeList).map { toUnitModel(it) }
            val t3 = System.currentTimeMillis()
            // Prints the three phase timings to standard output on every request.
            println("[KatalogDebug] fastpath=${t1 - t0}ms timpa=${t2 - t1}ms varian-batch-unit=${t3 - t2}ms")

            // Supplier codes are trimmed and blanks are dropped. A supplier with a null name maps
            // to its own code.
            val supplierKodeSet = items.mapNotNull { it.supplier?.trim()?.takeIf { s -> s.isNotEmpty() } }.distinct()
            val supplierMap = if (supplierKodeSet.isEmpty()) emptyMap()
            else db.supplierDao().selectByKodeList(supplierKodeSet).associate { it.kode to (it.nama ?: it.kode) }
            // Every customer type is loaded to name the price rows. An unknown type id is shown as
            // the id itself.
            val tipeMap = db.customerTypeDao().selectAllList().associate { it.id to it.nama }
            val hargaList = if (kodeList.isEmpty()) emptyList()
            else db.barangHargaCustomerDao().selectByKodeList(kodeList)
                .map { HargaPelangganBaris(kodeBarang = it.kodeBarang, namaTipe = tipeMap[it.customerTypeId] ?: it.customerTypeId, harga = it.harga) }
            // The product-type list is not filtered by the query or the page.
            val tipeProdukList = db.barangDao().selectDistinctTipeProduk()

            call.respond(
                KatalogHalamanResponse(
                    total = total,
                    items = itemsFinal,
                    tipeProduk = tipeProdukList,
                    stokBukuList = stokFinal,
                    varianList = varianList,
                    batchStockList = batchList,
                    barangUnitList = unitList,
                    hargaPelangganList = hargaList,
                    supplierMap = supplierMap
                )
            )
        }
    }
}
