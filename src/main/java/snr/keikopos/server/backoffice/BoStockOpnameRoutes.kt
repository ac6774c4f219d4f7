/*
 * Provides backoffice stock-count support and installs three routes under /api/bo/opname. It
 * covers the next transaction number per terminal and day, a check for an earlier count of the
 * same item, location and day, and writing a counted target stock to a unit, variant or batch row.
 * The helpers share a JSON config that ignores unknown keys, a "yyyy-MM-dd HH:mm:ss" timestamp
 * format and a location rule that maps blank to "TK". The duplicate check compares against
 * timestamps in that format.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.Json
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.server.RegistryService
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

internal val boSoJson = Json { ignoreUnknownKeys = true }

internal fun boSoSekarang(): String =
    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

// Lokasi kosong atau hanya spasi dianggap toko ("TK").
internal fun lokasiOpname(lokasi: String?): String =
    lokasi?.trim()?.ifBlank { null } ?: "TK"

// Format nomor: 2 karakter terminal + yyMMdd + urutan 4 digit.
suspend fun nomorOpnameBerikutnya(db: KeikoDatabase, terminalId: String): String {
    val hari = LocalDate.now()
    val yyMMdd = "%02d%02d%02d".format(hari.year % 100, hari.monthValue, hari.dayOfMonth)
    val prefix = terminalId.take(2).padEnd(2, '0') + yyMMdd
    val mx = db.stockOpnameDao().getMaxNoTrxWithPrefix(prefix)
    // The previous maximum must be at least prefix plus four characters long, and its suffix is
    // parsed as a number. For example, "K1"+date+"0007" gives 8 and then "0008". A non-numeric
    // suffix restarts at 1, and past 9999 the number grows to five digits.
    val nextSeq = if (mx != null && mx.length >= prefix.length + 4) {
        mx.substring(prefix.length).toIntOrNull()?.plus(1) ?: 1
    } else 1
    return prefix + nextSeq.toString().padStart(4, '0')
}

suspend fun cariOpnameHariSama(
    db: KeikoDatabase,
    kodeBarang: String,
    lokasi: String?,
    kecualiId: String?,
    tanggal: String?,
): BoSoDuplikatRow? {
    val tanggalEfektif = tanggal?.trim()?.takeIf { it.isNotEmpty() } ?: boSoSekarang()
    // The first ten characters are treated as the day, and the day is searched from 00:00:00 to
    // 23:59:59 inclusive. A null excluded id is sent as an empty string.
    val hari = tanggalEfektif.take(10)
    val rows = db.stockOpnameDao().selectHariSama(
        kodeBarang,
        lokasiOpname(lokasi),
        "$hari 00:00:00",
        "$hari 23:59:59",
        kecualiId?.trim() ?: "",
    )
    val d = rows.firstOrNull() ?: return null
    val tanggalRow = d.tanggal.orEmpty()
    return BoSoDuplikatRow(
        noTrx = d.noTrx,
        jam = tanggalRow.drop(11).take(5),
        userId = d.userId,
        sebelum = d.sebelum ?: 0.0,
        sekarang = d.sekarang ?: 0.0,
    )
}

suspend fun terapkanStokVarianUnitBatchOpname(
    db: KeikoDatabase,
    kodeBarang: String,
    lokasi: String,
    varianId: String?,
    unitId: String?,
    noBatch: String?,
    target: Double,
) {
    // One timestamp is the row version for every write in this call.
    val versi = System.currentTimeMillis()
    val unitDao = db.barangUnitDao()
    // A unit id takes precedence over a variant id, which takes precedence over a batch number.
    // Only the first non-blank one is applied, and a missing row makes the call do nothing.
    if (!unitId.isNullOrBlank()) {
        val u = unitDao.selectById(unitId) ?: return
        unitDao.upsert(
            u.copy(
                stok = target,
                rowVersion = versi,
            ),
        )
        // A target of zero or less marks the unit "HABIS", and anything else marks it "TERSEDIA".
        unitDao.updateStatus(u.id, if (target <= 0.0) "HABIS" else "TERSEDIA", versi)
        return
    }
    if (!varianId.isNullOrBlank()) {
        val varianDao = db.barangVarianDao()
        val varian = varianDao.selectById(varianId) ?: return
        varianDao.updateStok(varian.id, target, versi)
        // The variant's barcode finds the matching unit row, which gets the same stock and status.
        val bc = varian.barcode?.trim()?.takeIf { it.isNotEmpty() }
        if (bc != null) {
            val u = unitDao.selectByBarcode(bc)
            if (u != null) {
                unitDao.upsert(u.copy(stok = target, rowVersion = versi))
                unitDao.updateStatus(u.id, if (target <= 0.0) "HABIS" else "TERSEDIA", versi)
            }
        }
        // This runs after the variant and unit writes, so it sees the new variant stock.
        syncStockFromVariants(kodeBarang, db.stockDao(), varianDao = varianDao)
        return
    }
    if (!noBatch.isNullOrBlank()) {
        val dao = db.batchStockDao()
        // The batch is looked up by item code, batch number and the location exactly as passed.
        val b = dao.selectByBarcodeAndBatch(kodeBarang, noBatch, lokasi) ?: return
        dao.upsert(
            b.copy(
                stok = target,
                rowVersion = versi,
            ),
        )
    }
}

fun Route.installBoStockOpnameRoutes(registryService: RegistryService) {
    route("/api/bo/opname") {
        get("/init", BoStockOpnameRoutesInstallBoStockOpnameRoutesClosure1x1(registryService))
        get("/lookup-barang", BoStockOpnameRoutesInstallBoStockOpnameRoutesClosure1x2(registryService))
        post("/cek-ganda", BoStockOpnameRoutesInstallBoStockOpnameRoutesClosure1x3(registryService))
    }
}

internal suspend fun RoutingContext.gagalSo(pesan: String, status: HttpStatusCode = HttpStatusCode.BadRequest) {
    // The status is set first so that the failure body goes out with it, 400 by default.
    call.response.status(status)
    call.respond(BoAksiResponse(false, pesan))
}
