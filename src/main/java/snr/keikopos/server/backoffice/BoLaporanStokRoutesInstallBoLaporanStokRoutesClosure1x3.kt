/*
 * Builds a back-office report of slow-moving stock for one tenant. It reads the email, the minimum
 * age and an optional jenis filter from the query string, then resolves the tenant database. It
 * joins active stocked items with each item's last sale date to give an age in days. It keeps
 * items with no usable sale date or an age above the threshold, sorts them, and returns text rows
 * with a stock-value total.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import snr.keikopos.models.v_BarangModel
import snr.keikopos.server.RegistryService

internal class BoLaporanStokRoutesInstallBoLaporanStokRoutesClosure1x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val qp = call.request.queryParameters
            val email = qp["email"]?.trim().orEmpty()
            // minAge wins over minHari when both parse, so ?minAge=x&minHari=30 gives 30; if
            // neither parses, the threshold is 0.
            val minHari = qp["minAge"]?.toIntOrNull() ?: qp["minHari"]?.toIntOrNull() ?: 0
            val jenis = qp["jenis"]?.trim().orEmpty()
            // A blank email answers 400 before any database lookup takes place.
            if (email.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email wajib diisi"))
                return
            }
            val db = registryService.getTenantDb(email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagal("Database toko tidak ditemukan"))
                return
            }
            // Only rows with isDeleted 0 and status 1 count as active items.
            val barang = db.barangDao().selectAllVBarang().filter { it.isDeleted == 0 && it.status == 1 }
            // If a kode appears twice, associate keeps the later entry.
            val lastSold = db.jualDao().selectTerakhirJualPerKode().associate { it.kodeBarang to it.terakhir }
            val today = LocalDate.now()
            val headers = listOf("Kode", "Nama", "Jenis", "Satuan", "Stok", "HPP", "Nilai Stok", "Terakhir Terjual", "Hari")
            // An age of -1 always passes the age filter. Otherwise the age must be strictly
            // greater, so with minHari 30, an item sold exactly 30 days ago is dropped. The sort
            // is descending, so -1 items come last, ordered by stok times hpp.
            val items = barang.filter { (it.stok ?: 0.0) != 0.0 }
                .filter { jenis.isBlank() || it.jenis == jenis }
                .map { it to umurHari(today, lastSold[it.kode]) }
                .filter { it.second < 0 || it.second > minHari }
                .sortedWith(
                    compareByDescending<Pair<v_BarangModel, Int>> { it.second }
                        .thenByDescending { (it.first.stok ?: 0.0) * (it.first.hpp ?: 0.0) }
                )
            // The empty-result subtitle still names minHari, even when it is 0.
            val data = if (items.isEmpty()) {
                BoRepData(true, "", "BARANG TIDAK BERGERAK", "Belum terjual > $minHari hari", headers, rows = emptyList())
            } else {
                BoRepData(
                    success = true,
                    "",
                    "BARANG TIDAK BERGERAK",
                    subtitle = when {
                        minHari > 0 -> "Belum terjual lebih dari $minHari hari"
                        else -> "Semua barang berstok"
                    },
                    headers = headers,
                    rows = items.map { (it, umur) ->
                        val tgl = lastSold[it.kode]?.takeIf { s -> s.isNotBlank() }?.take(10) ?: "Belum pernah"
                        listOf(
                            it.kode,
                            it.nama ?: "",
                            it.jenis ?: "",
                            it.satuan ?: "",
                            fmtRep(it.stok ?: 0.0),
                            fmtRep(it.hpp ?: 0.0),
                            fmtRep((it.stok ?: 0.0) * (it.hpp ?: 0.0)),
                            tgl,
                            if (umur < 0) "-" else umur.toString()
                        )
                    },
                    footers = listOf(
                        "",
                        "TOTAL",
                        "",
                        "",
                        "",
                        "",
                        fmtRep(items.sumOf { (it.first.stok ?: 0.0) * (it.first.hpp ?: 0.0) }),
                        "",
                        ""
                    )
                )
            }
            call.respond(data)
        }
    }

    // Days since the given date; -1 when the date is empty or cannot be parsed.
    private fun umurHari(hariIni: LocalDate, tanggal: String?): Int {
        // Returns -1 for a null or blank date so that the caller can tell it apart.
        if (tanggal == null || tanggal.isBlank()) {
            return -1
        }
        val date = try {
            // Only the leading ten characters are parsed, so a date-time string yields its date
            // part.
            LocalDate.parse(tanggal.take(10))
        } catch (e: Exception) {
            return -1
        }
        // Subtracts epoch days, so a date 45 days before today gives 45.
        return (hariIni.toEpochDay() - date.toEpochDay()).toInt()
    }
}
