/*
 * Replaces a tenant's SQLite database with an uploaded file, but only after a chain of checks. The
 * handler authenticates the caller for the email path parameter and requires a confirmation header
 * equal to that email. It then finds the tenant file through RegistryService, reads the body,
 * gunzips it if asked, and checks its size and SQLite header. The bytes go to a temporary file and
 * are opened over JDBC for integrity, schema-version and table checks, and the temporary file is
 * removed on every path. Only then is the tenant connection closed through the registry, the old
 * file and its -wal backed up, the file overwritten and leftover sidecars deleted.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.sql.DriverManager
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPInputStream
import snr.keikopos.models.GenericResponse

/**
 * Implements the suspend function type so an instance can be used directly as a route handler; its
 * only state is the registry.
 */
internal class RoutesInstallRoutesClosure8x3x29(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        // The !! throws if the route has no email parameter, before any response has been sent.
        val email = call.parameters["email"]!!

        // Lapis pengaman: auth, lalu konfirmasi header, lalu magic bytes.
        if (!call.requireValidAuth(email)) {
            call.respond(HttpStatusCode.Unauthorized); return
        }
        val konfirmasi: String? = call.request.headers["X-Keiko-Konfirmasi"]
        // The header must match the email exactly, case included; a missing header is null and is
        // rejected as well.
        if (konfirmasi != email) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(GenericResponse(false, "Konfirmasi tidak cocok — permintaan ditolak")); return
        }

        val file: File? = registryService.tenantDbFile(email)
        if (file == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(GenericResponse(false, "Tenant tidak dikenal")); return
        }

        // receive<ByteArray>() bisa melempar — itu pun harus jadi respons 400, bukan 500.
        val bodyMentah: ByteArray = try {
            call.receive<ByteArray>()
        } catch (t: Throwable) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(GenericResponse(false, "Badan permintaan tidak terbaca: ${t.message}")); return
        }
        // Body boleh dikirim ter-gzip (header X-Keiko-Gzip atau ?gz=1); dibongkar
        // di sini, pemeriksaan SQLite di bawah tetap berlaku.
        val memakaiGzip = call.request.headers["X-Keiko-Gzip"] == "1" ||
            call.request.queryParameters["gz"] == "1"
        val bytes: ByteArray = if (memakaiGzip) {
            try {
                // Reading and copying both use a 1 MiB buffer. The output buffer starts at four
                // times the compressed size (a 25,000-byte body starts at 100,000) and grows as
                // needed.
                GZIPInputStream(ByteArrayInputStream(bodyMentah), 1 shl 20).use { input ->
                    val out = ByteArrayOutputStream(bodyMentah.size * 4)
                    input.copyTo(out, 1 shl 20)
                    out.toByteArray()
                }
            } catch (t: Throwable) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(GenericResponse(false, "Body gzip tidak bisa dibongkar: ${t.message}")); return
            }
        } else bodyMentah
        // Checked after decompression, so a small gzip body can still pass. Any body under 100
        // bytes is reported as empty, even if it is not zero-length.
        if (bytes.size < 100) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(GenericResponse(false, "Badan permintaan kosong")); return
        }
        val magic = "SQLite format 3\u0000".toByteArray()
        // Compares the 16-byte SQLite header byte by byte; the length test can only fail if the
        // minimum above is lowered.
        val adalahSqlite = bytes.size >= magic.size && magic.indices.all { bytes[it] == magic[it] }
        if (!adalahSqlite) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(GenericResponse(false, "Bukan berkas SQLite")); return
        }

        // Verifikasi di berkas sementara sebelum DB tenant disentuh:
        // integrity_check harus "ok", DB rusak/terpotong ditolak di sini.
        file.parentFile?.mkdirs()
        // The parent directory was created just before this, so the temporary file can be written
        // even for a tenant that has no database file yet.
        val tmp = File(file.parentFile, "upload-verify.tmp")
        try {
            tmp.writeBytes(bytes)
            DriverManager.getConnection("jdbc:sqlite:${tmp.absolutePath}").use { konv ->
                konv.createStatement().use { st ->
                    st.executeQuery("PRAGMA integrity_check").use { rs ->
                        val hasil = if (rs.next()) rs.getString(1) else "tidak ada hasil"
                        // A damaged file returns one or more problem rows instead of "ok"; only
                        // the first row goes into the message.
                        if (hasil != "ok") {
                            call.response.status(HttpStatusCode.BadRequest)
                            // Returning from inside the use blocks closes the result set,
                            // statement and connection, and the finally block still deletes the
                            // temporary file.
                            call.respond(GenericResponse(false, "integrity_check gagal: $hasil")); return
                        }
                    }
                    // Gerbang skema: DB dengan user_version di atas skema yang
                    // dikenal server (135) ditolak, DB tenant tidak ditimpa.
                    val versiDb = st.executeQuery("PRAGMA user_version")
                        .use { rs -> if (rs.next()) rs.getInt(1) else 0 }
                    // user_version is 0 when it was never set, so unversioned files pass. 135 is
                    // accepted, and 136 gets a 409 response.
                    if (versiDb > 135) {
                        call.response.status(HttpStatusCode.Conflict)
                        call.respond(
                            GenericResponse(
                                false,
                                "DB dari aplikasi versi lebih baru (skema $versiDb > 135). " +
                                    "Deploy server dulu - DB tenant TIDAK ditimpa."
                            )
                        ); return
                    }
                    st.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='Customer'")
                        .use { rs ->
                            if (!rs.next()) {
                                call.response.status(HttpStatusCode.BadRequest)
                                call.respond(GenericResponse(false, "Tabel Customer tidak ada — bukan DB KeikoPOS")); return
                            }
                        }
                }
            }
        } catch (t: Throwable) {
            // Any failure while writing the temporary file, connecting or querying ends here as a
            // 400, and the tenant file has not been touched yet.
            t.printStackTrace()
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(GenericResponse(false, "Berkas tidak bisa dibaca: ${t.message}")); return
        } finally {
            tmp.delete()
        }

        // Pergantian dimulai. Koneksi tenant dilepas via registry dulu, lalu DB
        // lama (beserta -wal bila ada) dicadangkan, baru berkasnya ditimpa.
        try {
            // Closes the connection first, so no open connection is using the old file while it is
            // copied and overwritten.
            registryService.closeTenantDb(email)
            // The timestamp has one-second precision, so two uploads in the same second produce
            // the same name, and overwrite=true replaces the earlier backup.
            val namaCadangan = "keikopos.db.bak-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
            val cadangan: File? = if (file.exists()) {
                File(file.parentFile, namaCadangan).also {
                    file.copyTo(it, overwrite = true)
                    // The -wal and -shm paths are built from the fixed name keikopos.db, not from
                    // file.name.
                    val walLama = File(file.parentFile, "keikopos.db-wal")
                    if (walLama.exists()) walLama.copyTo(File(file.parentFile, "$namaCadangan-wal"), overwrite = true)
                }
            } else null

            file.writeBytes(bytes)
            // Sidecar -wal/-shm sisa DB lama tak boleh menempel ke DB yang baru.
            File(file.parentFile, "keikopos.db-wal").delete()
            // Deleting a sidecar that does not exist just returns false.
            File(file.parentFile, "keikopos.db-shm").delete()

            call.response.status(HttpStatusCode.OK)
            // Reports the decompressed byte count and the backup name, or says there was no old
            // file.
            call.respond(GenericResponse(true, "DB tenant diganti (${bytes.size} byte). Cadangan: ${cadangan?.name ?: "tidak ada berkas lama"}"))
        } catch (t: Throwable) {
            t.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            // A failure here can come after the connection was closed or the backup was made;
            // those steps are not undone, and any backup stays on disk.
            call.respond(GenericResponse(false, "Gagal menulis DB: ${t.message}"))
        }
    }
}
