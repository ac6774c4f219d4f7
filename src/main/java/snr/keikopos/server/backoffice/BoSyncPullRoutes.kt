package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.sql.DriverManager
import java.util.Base64
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import snr.keikopos.server.RegistryService

/**
 * Whitelist nama tabel yang diizinkan untuk **di-pull** (read) oleh back office.
 */
private val DAFTAR_PUTIH_TABEL = setOf(
    "Barang", "BarangUnit", "BarangMultiPrice", "BarangHargaCustomer", "BarangVarian", "BatchStock",
    "Customer", "Supplier", "Jenis", "Lokasi", "CustomerType", "Perusahaan", "EDC", "Biaya",
    "Stock", "SettingToko",
    "JualHead", "JualDetail", "ReturJualHead", "ReturJualDetail", "JualVoid",
    "BeliHead", "BeliDetail", "ReturBeliHead", "ReturBeliDetail",
    "StockOpname", "StockUseHead", "StockUseDetail", "TransferStockHead", "TransferStockDetail",
    "PecahStockHead", "PecahStockDetail", "StockSnapshot",
    "Piutang", "Hutang", "KasMasuk", "KasKeluar", "BiayaOperasional", "UangMukaSupplier",
    "HutangExpedisi", "BilyetGiro",
    "Akun", "AkunCategory", "AkunGroup", "AkunHeader", "JurnalHead", "JurnalDetail",
    "ConnectedAccount", "SaldoAkun", "periodStatus",
    "JualOrderHead", "JualOrderDetail", "Meja", "OrderRestoran", "ServiceTicket", "TicketItem",
    "Karyawan", "GajiHead", "GajiDetail", "GajiBayar", "KasBonKaryawan",
    "CustomReport", "CustomReportSpec"
)

/**
 * Endpoint pull delta untuk tabel data.
 *
 * GET /api/bo/sync/pull
 *   ?email=<owner>         (wajib)  — email toko, divalidasi lewat tokenMasterValid
 *   &tabel=<nama_tabel>    (wajib)  — harus ada di DAFTAR_PUTIH_TABEL
 *   &sejak=<rowVersion>    (opsional, default 0) — hanya baris dengan rowVersion > sejak
 *   &sejakId=<id>          (opsional) — id terakhir untuk cursor (rowVersion, id)
 *   &limit=<n>             (opsional, default 1000, rentang 1..5000) — maksimal baris per halaman
 *
 * Response: [BoSyncPullResponse] — baris + maxRowVersion + hasMore.
 * Jika tabel tidak memiliki kolom `rowVersion`, cursor memakai kolom `id`
 * (atau primary key, atau `rowid`).
 * Nilai SettingToko untuk kode rahasia dikosongkan.
 */
fun Route.installBoSyncPullRoutes(registryService: RegistryService) {

    get("/api/bo/sync/pull") {
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        if (email.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Email toko wajib diisi"))
            return@get
        }
        if (!call.tokenMasterValid(email)) {
            call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "Token master tidak valid. Login master ulang."))
            return@get
        }

        val tabelParam = call.request.queryParameters["tabel"]?.trim().orEmpty()
        // The matched whitelist entry, not the raw parameter, is what gets spliced into SQL, so
        // the table name in every query always has the whitelist's exact spelling and case.
        val namaTabel = DAFTAR_PUTIH_TABEL.firstOrNull { it.equals(tabelParam, ignoreCase = true) }
        if (namaTabel == null) {
            call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Tabel '$tabelParam' tidak diizinkan atau tidak dikenal"))
            return@get
        }

        // A missing or non-numeric sejak falls back to 0, which pulls from the start.
        val sejak = call.request.queryParameters["sejak"]?.toLongOrNull() ?: 0L
        val sejakId = call.request.queryParameters["sejakId"]?.trim()?.takeIf { it.isNotBlank() }
        // Limit is clamped to 1..5000; for example limit=0 becomes 1 and limit=9000 becomes 5000.
        val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 1000)
            .coerceIn(1, 5000)

        val dbFile = registryService.tenantDbFile(email)
        if (dbFile == null || !dbFile.exists()) {
            call.respond(HttpStatusCode.NotFound, mapOf("error" to "Database tenant tidak ditemukan"))
            return@get
        }
        // Both the file and a registered tenant connection must exist, although rows are read
        // through a separate JDBC connection opened on the file.
        if (registryService.getTenantDb(email) == null) {
            call.respond(HttpStatusCode.NotFound, mapOf("error" to "Koneksi database tenant tidak ditemukan"))
            return@get
        }

        try {
            Class.forName("org.sqlite.JDBC")
            DriverManager.getConnection("jdbc:sqlite:${dbFile.absolutePath}").use { conn ->
                // Ambil metadata kolom dengan PRAGMA table_info
                val kolomList = mutableListOf<InfoKolom>()
                conn.createStatement().use { st ->
                    st.executeQuery("PRAGMA table_info(`$namaTabel`)").use { rs ->
                        while (rs.next()) {
                            val name = rs.getString("name")
                            val type = rs.getString("type") ?: "TEXT"
                            val pk = rs.getInt("pk") > 0
                            kolomList.add(InfoKolom(name, type, pk))
                        }
                    }
                }
                if (kolomList.isEmpty()) {
                    call.respond(HttpStatusCode.NotFound, mapOf("error" to "Tabel '$namaTabel' tidak ditemukan dalam database"))
                    return@get
                }

                // Cursor: (rowVersion, id) jika kolom rowVersion ada; selain itu kolom id,
                // primary key, atau rowid.
                val hasRowVersion = kolomList.any { it.name.equals("rowVersion", ignoreCase = true) }
                // Cursor column order: a column named id in any case, then the first primary-key
                // column, then SQLite's implicit rowid.
                val kolom = kolomList.firstOrNull { it.name.equals("id", ignoreCase = true) }
                val kolomId = kolom?.name ?: kolomList.firstOrNull { it.isPk }?.name ?: "rowid"

                // Build SQL dynamically based on cursor support.
                val sql = if (hasRowVersion) {
                    // The composite cursor lets a page boundary fall inside a group of rows
                    // sharing one rowVersion: a client passing the last row's rowVersion and id
                    // resumes after it without skipping or repeating rows with the same
                    // rowVersion.
                    if (sejakId != null) {
                        // Composite cursor: rowVersion lebih besar, atau sama tapi id lebih besar.
                        "SELECT * FROM `$namaTabel` WHERE (rowVersion > ? OR (rowVersion = ? AND `$kolomId` > ?)) " +
                            "ORDER BY rowVersion ASC, `$kolomId` ASC LIMIT ?"
                    } else {
                        // Tanpa sejakId: rowVersion > sejak (default 0)
                        "SELECT * FROM `$namaTabel` WHERE rowVersion > ? " +
                            "ORDER BY rowVersion ASC, `$kolomId` ASC LIMIT ?"
                    }
                } else {
                    "SELECT * FROM `$namaTabel` WHERE `$kolomId` > ? ORDER BY `$kolomId` ASC LIMIT ?"
                }

                val rows = mutableListOf<JsonObject>()
                // Starts at sejak so an empty page, or rows without a readable rowVersion, returns
                // the caller's own cursor and never moves it backwards.
                var maxRowVersion = sejak
                conn.prepareStatement(sql).use { ps ->
                    var paramIdx = 1
                    if (hasRowVersion) {
                        ps.setLong(paramIdx++, sejak)
                        if (sejakId != null) {
                            // 2nd + 3rd bind: rowVersion (sejak) + id (sejakId)
                            // untuk predicate:
                            //   rowVersion > ? OR (rowVersion = ? AND id > ?)
                            ps.setLong(paramIdx++, sejak)
                            // The id is bound as a string, so the comparison follows SQLite's type
                            // affinity for that column rather than a forced numeric compare.
                            ps.setString(paramIdx++, sejakId)
                        }
                    } else {
                        // No rowVersion column — fallback ke single-key (id) cursor.
                        ps.setString(paramIdx++, sejakId ?: "0")
                    }
                    // One row past the limit is fetched only to detect more pages; it is dropped
                    // before responding, so hasMore is true only when at least limit+1 rows
                    // matched.
                    ps.setInt(paramIdx, limit + 1) // +1 untuk hasMore
                    ps.executeQuery().use { rs ->
                        while (rs.next()) {
                            val map = linkedMapOf<String, JsonElement>()
                            for (k in kolomList) {
                                val kolName = k.name
                                // Masking runs per row before the value is read, so a secret kode
                                // is blanked even when it is not in the fixed set but merely
                                // contains ApiKey, Akses or Token in any case.
                                if (namaTabel == "SettingToko" && kolName == "nilai") {
                                    // Nilai setting rahasia dikosongkan agar tidak ikut terkirim.
                                    val kode = rs.getString("kode") ?: ""
                                    // A null kode becomes an empty string, which matches none of
                                    // the rules, so that row's nilai is sent unchanged.
                                    if (kode in KODE_SETTING_RAHASIA || kode.contains("ApiKey", true)
                                        || kode.contains("Akses", true) || kode.contains("Token", true)) {
                                        map[kolName] = JsonPrimitive("")
                                        continue
                                    }
                                }
                                // ByteArray di-encode sebagai base64 string agar bisa muat di JSON.
                                val nilai: JsonElement = when (val rawVal = rs.getObject(kolName)) {
                                    // SQL NULL becomes JSON null, distinct from the empty string
                                    // used for masked settings.
                                    null -> JsonNull
                                    is Number -> JsonPrimitive(rawVal)
                                    is Boolean -> JsonPrimitive(rawVal)
                                    is ByteArray -> JsonPrimitive(Base64.getEncoder().encodeToString(rawVal))
                                    else -> JsonPrimitive(rawVal.toString())
                                }
                                map[kolName] = nilai
                            }
                            rows.add(JsonObject(map))
                        }
                    }
                }

                // Jika ada hasil tambahan (limit+1), berarti masih ada data lain
                val hasMore = rows.size > limit
                val finalRows = if (hasMore) rows.take(limit) else rows

                // Hitung maxRowVersion dari hasil akhir
                for (r in finalRows) {
                    // Only rows from the trimmed page count, so maxRowVersion never includes the
                    // extra probe row.
                    val rv = (r["rowVersion"] as? JsonPrimitive)?.longOrNull ?: continue
                    if (rv > maxRowVersion) maxRowVersion = rv
                }

                call.respond(
                    BoSyncPullResponse(
                        rows = finalRows,
                        maxRowVersion = maxRowVersion,
                        hasMore = hasMore
                    )
                )
            }
        } catch (e: Exception) {
            // The message names the table and email so a failed pull can be traced to a tenant.
            println("[BoSyncPull] gagal pull tabel $namaTabel untuk $email: ${e.message}")
            call.respond(HttpStatusCode.InternalServerError, mapOf("error" to "Gagal mengambil data delta: ${e.message}"))
        }
    }
}
