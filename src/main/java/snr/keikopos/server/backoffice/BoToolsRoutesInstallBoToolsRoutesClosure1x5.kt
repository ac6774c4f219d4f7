/*
 * Handles a backoffice request that downloads one tenant's database. It reads the email query
 * parameter and resolves the database file through RegistryService. A blank email gets a 400, and
 * an unknown tenant or missing file gets a 404, each with a BoAksiResponse. It then checkpoints
 * the WAL, sets an attachment header with a timestamped name, and passes the existing DB, -wal and
 * -shm files to BoToolsRoutesInstallBoToolsRoutesClosure1x5x2, which writes the zip body.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondOutputStream
import io.ktor.server.routing.RoutingContext
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import snr.keikopos.db.maintenance.checkpointDatabaseWal
import snr.keikopos.server.RegistryService

/**
 * Kirim berkas DB tenant (beserta WAL/SHM bila ada) sebagai unduhan zip.
 *
 * Sebelum dikirim, WAL di-checkpoint agar isi terbaru masuk ke file utama.
 */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x5(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // A missing parameter becomes an empty string, so an absent email and a
            // whitespace-only email both take the 400 branch.
            val email = call.request.queryParameters["email"].orEmpty().trim()
            if (email.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Email toko wajib diisi"))
                return
            }
            val dbFile = registryService.tenantDbFile(email)
            if (dbFile == null) {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Tenant tidak dikenal"))
                return
            }
            if (!dbFile.exists()) {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Berkas DB tenant tidak ada"))
                return
            }

            // Flush WAL sebelum zip supaya backup berisi data terbaru.
            try { registryService.getTenantDb(email)?.let { checkpointDatabaseWal(it) } } catch (e: Exception) {
                // A failed checkpoint does not stop the download; any -wal file still on disk is
                // added to the list below.
                println("[BoTools] checkpoint sebelum backup $email gagal: ${e.message}")
            }

            // This uses local server time, so 14:05:02 gives a time part of 140502. The name does
            // not include the tenant email.
            val waktu = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
            val namaUnduhan = "backup-keikopos-$waktu.zip"
            // The header is set before respondOutputStream starts the body, while headers can
            // still change.
            call.response.header(
                HttpHeaders.ContentDisposition,
                ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, namaUnduhan).toString()
            )

            // Kumpulkan berkas DB + pendampingnya (WAL/SHM) yang benar-benar ada.
            val berkas = listOf(
                dbFile,
                File("${dbFile.path}-wal"),
                File("${dbFile.path}-shm"),
            ).filter { it.exists() && it.isFile }

            // Any Throwable from streaming, including one raised by the producer, is caught and
            // printed, so the handler returns normally.
            try {
                call.respondOutputStream(ContentType.Application.Zip, producer = BoToolsRoutesInstallBoToolsRoutesClosure1x5x2(berkas))
            } catch (t: Throwable) {
                // Kegagalan pengiriman hanya dicatat.
                println("[BoTools] backup $email gagal dikirim: ${t.message}")
            }
        }
    }
}
