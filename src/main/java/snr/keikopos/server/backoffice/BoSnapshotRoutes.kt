package snr.keikopos.server.backoffice

import androidx.room.useWriterConnection
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondOutputStream
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.coroutines.sync.Mutex
import snr.keikopos.db.maintenance.checkpointDatabaseWal
import snr.keikopos.server.RegistryService
import snr.keikopos.server.verifyAuthToken

/**
 * Mutex per-tenant supaya dua request snapshot paralel untuk email sama
 * tidak berjalan bersamaan. Koleksi berisi kunci = email lowercase.
 */
private val tenantSnapshotLocks = java.util.concurrent.ConcurrentHashMap<String, Mutex>()

/**
 * Route backoffice untuk men-download snapshot database tenant.
 *
 * Endpoint:
 *  - GET /api/bo/sync/snapshot?email=<email> → file .db.gz dari tenant
 *
 * X-Db-User-Version response header berisi PRAGMA user_version dari snapshot.
 *
 * Field sensitif di-strip sebelum dikirim:
 *  - Users.password (reset ke '')
 *  - UsersMaster.password + licenseToken (reset ke '')
 *  - OcrConfig.apiKey
 *  - SettingToko kunci ppob yang berisi kode akses / token / API key
 *
 * Concurrency: satu request per tenant sekaligus (lock per-email).
 * Request kedua dengan email yang sama akan di-reject dengan 429.
 */
fun Route.installBoSnapshotRoutes(registryService: RegistryService) {

    get("/api/bo/sync/snapshot") {
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        if (email.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("Email toko wajib diisi")
            return@get
        }

        // Authorization is checked before any tenant lookup, so an unauthorized caller cannot
        // learn whether a tenant exists.
        if (!call.tokenMasterValid(email)) {
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond("Token master tidak valid. Login master ulang.")
            return@get
        }

        val tenantDbFile = registryService.tenantDbFile(email)
        if (tenantDbFile == null || !tenantDbFile.exists()) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond("Database tenant tidak ditemukan")
            return@get
        }

        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond("Koneksi database tenant tidak ditemukan")
            return@get
        }

        // Keyed by lowercased email, so addresses that differ only in case share one mutex.
        // Entries are never removed, so the map grows by one per distinct tenant.
        val lock = tenantSnapshotLocks.computeIfAbsent(email.lowercase()) { Mutex() }
        // Non-blocking: a second concurrent request for the same tenant gets 429 right away
        // instead of waiting for the first copy to finish.
        if (!lock.tryLock()) {
            call.response.status(HttpStatusCode.TooManyRequests)
            call.respond("Snapshot sedang berjalan untuk tenant ini. Silakan coba sesaat lagi.")
            return@get
        }

        var tempCopy: java.io.File? = null
        try {
            val cleanEmail = email.lowercase().replace(Regex("[^a-z0-9]"), "_")
            val copyFile = java.io.File.createTempFile("keikopos-snap-$cleanEmail-", ".db")
            tempCopy = copyFile
            // createTempFile bikin file kosong; hapus supaya path-nya bisa ditulis ulang.
            copyFile.delete()

            // Flushes the WAL into the main file first, so the copy made next includes recent
            // writes.
            checkpointDatabaseWal(tenantDb)

            // Backslashes become forward slashes and single quotes are doubled, because the path
            // is embedded in a single-quoted SQL string literal. For example, C:\tmp\o'k.db
            // becomes C:/tmp/o''k.db.
            val targetPath = copyFile.absolutePath.replace("\\", "/").replace("'", "''")
            tenantDb.useWriterConnection(BoSnapshotRoutesInstallBoSnapshotRoutesClosure1x1(targetPath))

            // Strip field sensitif pakai JDBC polos.
            // Baca PRAGMA user_version supaya header bisa dipakai klien.
            Class.forName("org.sqlite.JDBC")
            var userVersion = 0L
            java.sql.DriverManager.getConnection("jdbc:sqlite:${copyFile.absolutePath}").use { conn ->
                conn.createStatement().use { st -> st.execute("PRAGMA foreign_keys = OFF") }
                // Buang tabel tracker sync supaya file snapshot-nya bersih.
                conn.eksekusiWajib("DROP TABLE IF EXISTS sync_journal")
                conn.eksekusiWajib("DROP TABLE IF EXISTS sync_oversell")
                // Tabel yang belum ada tidak fatal; eksekusiWajib mengabaikan
                // "no such table" supaya snapshot tetap berhasil.
                conn.eksekusiWajib("UPDATE Users SET password = ''")
                conn.eksekusiWajib("UPDATE UsersMaster SET password = '', licenseToken = ''")
                conn.eksekusiWajib("UPDATE OcrConfig SET apiKey = ''")
                // Removes the listed keys plus any ppob key whose name contains ApiKey, Akses or
                // Token. LIKE is case-insensitive for ASCII in SQLite.
                conn.eksekusiWajib(
                    "DELETE FROM SettingToko WHERE kode IN ('ppob.serverKodeAkses', 'ppob.serverTokenKlaim', 'ppob.iakApiKey') OR kode LIKE 'ppob.%ApiKey%' OR kode LIKE 'ppob.%Akses%' OR kode LIKE 'ppob.%Token%'"
                )
                // VACUUM rebuilds the file so that the blanked and deleted values do not remain in
                // freed pages.
                conn.createStatement().use { st -> st.execute("VACUUM") }
                conn.createStatement().use { st ->
                    st.executeQuery("PRAGMA user_version").use { rs ->
                        if (rs.next()) userVersion = rs.getLong(1)
                    }
                }
            }

            call.response.header("X-Db-User-Version", userVersion.toString())
            call.response.header(
                HttpHeaders.ContentDisposition,
                ContentDisposition.Attachment.withParameter(
                    ContentDisposition.Parameters.FileName,
                    "snapshot-$cleanEmail.db.gz"
                ).toString()
            )

            val snapshotFilePath = copyFile
            call.respondOutputStream(
                contentType = ContentType("application", "gzip"),
                producer = BoSnapshotRoutesInstallBoSnapshotRoutesClosure1x3(snapshotFilePath)
            )
        } catch (e: Exception) {
            println("[BoSnapshot] snapshot gagal untuk $email: ${e.message}")
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Gagal membuat snapshot database: ${e.message}")
        } finally {
            // Runs on every exit path, including after the response body is streamed or an error
            // reply is sent, so no temp copy stays on disk.
            tempCopy?.takeIf { it.exists() }?.delete()
            // This is the only unlock, and the lock was taken before the try. Moving tryLock
            // inside the try would let this unlock a mutex that was never acquired.
            lock.unlock()
        }
    }
}

/**
 * Eksekusi SQL; error "no such table" diabaikan (tabel belum ada di
 * tenant versi lama), error SQL lain tetap dilempar.
 */
private fun java.sql.Connection.eksekusiWajib(sql: String) {
    try {
        createStatement().use { st -> st.execute(sql) }
    } catch (e: java.sql.SQLException) {
        // A null message counts as a different error and is rethrown.
        if (e.message?.contains("no such table", ignoreCase = true) != true) {
            throw e
        }
    }
}

fun ApplicationCall.tokenMasterValid(email: String): Boolean {
    val authHeader = request.headers[HttpHeaders.Authorization]
    // Only the exact prefix "Bearer " is stripped, so a header without it is passed through as the
    // whole token.
    val token = authHeader?.removePrefix("Bearer ")?.trim()
    return !token.isNullOrBlank() && verifyAuthToken(token, email)
}
