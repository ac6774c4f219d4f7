/*
 * Builds a purchase-order suggestion report for one store's database. It reads the query
 * parameters and checks the email and the period. It then combines the active items with their
 * summed stock and with the quantity sold in the period to get a suggested order and its value for
 * each item. The rows are filtered by supplier, name and order, sorted, totalled and sent back as
 * a BoPoStokResponse.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoPoStokHandler(
    private val registryService: RegistryService
) {
    suspend operator fun invoke(context: RoutingContext) = with(context) {
        val email = emailPbDariCall(call)
        val q = call.request.queryParameters
        val dari = q["dari"]?.trim().orEmpty()
        val sampaiRaw = q["sampai"]?.trim().orEmpty()
        val supplierKode = q["supplier"]?.trim().orEmpty()
        val cariSupplier = q["cariSupplier"]?.trim().orEmpty()
        val cariNama = q["cariNama"]?.trim().orEmpty()
        // Only "1" or "true" (in any case) turns the filter on, and any other value or a missing
        // parameter leaves it off.
        val onlyOrder = q["onlyOrder"]?.let { it == "1" || it.equals("true", ignoreCase = true) } ?: false
        // "nilaiorder" is accepted as an alias of "nilai_order"; anything unknown sorts by order
        val urutDalamRequest = when (val u = q["urut"]?.trim()?.lowercase() ?: "") {
            "stok", "terjual", "nama", "kode", "harga", "hpp", "nilai_order" -> u
            "nilaiorder" -> "nilai_order"
            else -> "order"
        }
        // Any value other than "asc" (in any case), including a missing one, sorts descending.
        val naik = q["arah"]?.trim()?.lowercase() == "asc"

        // Both checks run before any database access; each sets the status, sends the error body
        // and uses return@with to end the handler.
        if (email.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(BoPoStokResponse(false, "email wajib diisi"))
            return@with
        }
        if (dari.isBlank() || sampaiRaw.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(BoPoStokResponse(false, "periode dari–sampai wajib diisi"))
            return@with
        }

        // A null tenant database is answered with 404 and nothing further is computed.
        val db = registryService.installBoPoRoutesTenant(email) ?: run {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoPoStokResponse(false, "Database toko tidak ditemukan"))
            return@with
        }

        // The raw end date is passed through poSampaiLengkap, and that same value is used for the
        // sales query and echoed back as "sampai".
        val periodeSampai = poSampaiLengkap(sampaiRaw)

        // Only items that are not deleted and whose status is not 0 become rows, so items sold in
        // the period but filtered out here never appear.
        val barang = db.barangDao().selectAllList()
            .filter { it.isDeleted == 0 && it.status != 0 }

        // A supplier with a null name maps to its own code.
        val namaSupplier = db.supplierDao().selectAllList().associate { it.kode to (it.nama ?: it.kode) }

        // Stock is the sum over all non-deleted view rows with the same code, with a null stok
        // counted as 0; rows of 3.0 and 2.5 give 5.5.
        val stokPerKode = db.barangDao().selectAllVBarang()
            .filter { it.isDeleted == 0 }
            .groupBy { it.kode }
            .mapValues { (_, rows) -> rows.sumOf { it.stok ?: 0.0 } }

        val detailPeriode = db.jualDao().selectDetailsByPeriod(dari, periodeSampai)
        // Sales details with a null item code are grouped under the empty string.
        val terjualPerKode = detailPeriode
            .filter { it.isDeleted == 0 }
            .groupBy { it.kodeBarang.orEmpty() }
            .mapValues { (_, rows) -> rows.sumOf { it.qty ?: 0.0 } }

        // Items with no stock or sales entry default to 0; nilaiOrder is order times hpp, so an
        // order of 4 at an hpp of 2500 gives 10000.
        var rows = barang.map { b ->
            val stok = stokPerKode[b.kode] ?: 0.0
            val hpp = b.hpp ?: 0.0
            val terjual = terjualPerKode[b.kode] ?: 0.0
            val order = poHitungOrder(terjual, stok)
            val sk = b.supplier.orEmpty()
            BoPoStokBaris(
                kode = b.kode,
                nama = b.nama.orEmpty(),
                satuan = b.satuan.orEmpty(),
                supplier = sk,
                supplierNama = if (sk.isBlank()) "" else (namaSupplier[sk] ?: sk),
                hpp = hpp,
                harga = b.harga ?: 0.0,
                stok = stok,
                terjual = terjual,
                order = order,
                nilaiOrder = order * hpp,
                gaya = poGayaBaris(order, stok, terjual)
            )
        }

        // An exact supplier code takes precedence, so cariSupplier is ignored whenever supplier is
        // given.
        if (supplierKode.isNotBlank()) {
            rows = rows.filter { it.supplier == supplierKode }
        } else if (cariSupplier.isNotBlank()) {
            val s = cariSupplier.lowercase()
            rows = rows.filter { r ->
                r.supplierNama.lowercase().contains(s) || r.supplier.lowercase().contains(s)
            }
        }
        // Case-insensitive substring match on either the item name or its code.
        if (cariNama.isNotBlank()) {
            val s = cariNama.lowercase()
            rows = rows.filter { r ->
                r.nama.lowercase().contains(s) || r.kode.lowercase().contains(s)
            }
        }
        if (onlyOrder) {
            rows = rows.filter { it.order > 0.0 }
        }

        // The direction applies only to this key; ties are then broken by name and code, always
        // ascending.
        val cmpUtama: Comparator<BoPoStokBaris> = when (urutDalamRequest) {
            "stok" -> compareBy { it.stok }
            "terjual" -> compareBy { it.terjual }
            "nilai_order" -> compareBy { it.nilaiOrder }
            "nama" -> compareBy { it.nama }
            "kode" -> compareBy { it.kode }
            "harga" -> compareBy { it.harga }
            "hpp" -> compareBy { it.hpp }
            else -> compareBy { it.order }
        }
        val cmpFinal = if (naik) cmpUtama else cmpUtama.reversed()
        rows = rows.sortedWith(cmpFinal.thenBy { it.nama }.thenBy { it.kode })

        // Totals are computed after filtering, so they cover only the rows returned.
        val total = BoPoTotal(
            barang = rows.size,
            terjual = rows.sumOf { it.terjual },
            order = rows.sumOf { it.order },
            nilaiOrder = rows.sumOf { it.nilaiOrder },
            stok = rows.sumOf { it.stok }
        )

        call.respond(
            BoPoStokResponse(
                success = true,
                dari = dari,
                sampai = periodeSampai,
                rows = rows,
                total = total
            )
        )
    }
}
