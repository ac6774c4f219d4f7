/*
 * Serves one tenant's database file for download, identified by the `email` path or query
 * parameter. The request is checked in order: the email must be present, auth must pass, the
 * tenant must resolve to a file, and that file must exist; each failure ends the call with its own
 * status. The WAL is checkpointed before the file is read. With `gz=1` the file is compressed in
 * memory; otherwise it is sent as is.
 */
package snr.keikopos.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondFile
import io.ktor.server.routing.RoutingContext

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

import kotlin.io.copyTo

import snr.keikopos.db.maintenance.checkpointDatabaseWal
import snr.keikopos.models.GenericResponse

/**
 * Implements the `suspend (RoutingContext) -> Unit` type, so an instance can be passed wherever a
 * route handler lambda is expected.
 */
internal class RoutesInstallRoutesClosure8x3x28(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]

            // Null, empty and whitespace-only emails all get a 400, before any auth check.
            if (email.isNullOrBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(GenericResponse(false, "Parameter email wajib di isi"))
                return
            }

            if (!requireValidAuth(call, email)) {
                call.respond(HttpStatusCode.Unauthorized)
                return
            }

            val file = registryService.tenantDbFile(email)
            if (file == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(GenericResponse(false, "Tenant tidak dikenal"))
                return
            }
            if (!file.exists()) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(GenericResponse(false, "Berkas DB tenant tidak ada"))
                return
            }

            try {
                // Checkpoint WAL sebelum baca agar file .db berisi data terbaru.
                try {
                    // A failed checkpoint is only logged and the download still proceeds; if no
                    // tenant DB is open, the checkpoint is skipped.
                    registryService.getTenantDb(email)?.let { checkpointDatabaseWal(it) }
                } catch (e: Exception) {
                    println("[Database] checkpoint WAL gagal untuk $email: ${e.message}")
                }

                // This header is set before branching, so both the gzip and plain responses carry
                // it.
                call.response.header("X-Keiko-Db-Email", email)

                // Opsional gzip: hanya aktif jika diminta via query ?gz=1.
                val wantGzip = call.request.queryParameters["gz"] == "1"
                if (wantGzip) {
                    // The initial buffer is a quarter of the file size, with a floor of 1024
                    // bytes: a 10,000,000-byte file gets 2,500,000, and a 2,000-byte file gets
                    // 1024.
                    val bos = ByteArrayOutputStream((file.length() / 4).toInt().coerceAtLeast(1024))
                    GZIPOutputStream(bos).use { gz ->
                        file.inputStream().use { it.copyTo(gz, bufferSize = 1024 * 1024) }
                    }
                    // The bytes are read only after `use` has closed the gzip stream, which writes
                    // the gzip trailer.
                    val bytes = bos.toByteArray()
                    call.response.header("X-Keiko-Gzip", "1")
                    println("[Database] Download gzip $email: ${file.length()} -> ${bytes.size} byte " +
                        "(${100.0 * bytes.size / file.length().coerceAtLeast(1)}%)")
                    call.respondBytes(bytes, ContentType.Application.OctetStream)
                } else {
                    call.respondFile(file)
                }
            } catch (t: Throwable) {
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond(GenericResponse(false, "Gagal membaca DB tenant: ${t.message}"))
            }
        }
    }
}
