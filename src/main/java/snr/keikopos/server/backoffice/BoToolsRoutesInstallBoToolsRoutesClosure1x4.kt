/*
 * Reports diagnostics for one tenant database named by the email query parameter. It resolves the
 * database and its file, runs a check on the writer connection, then responds with file sizes and
 * the collected results. The holders the check writes into are created first and read only after
 * it returns.
 */
package snr.keikopos.server.backoffice

import androidx.room.useWriterConnection
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/** Diagnosa DB tenant: ukuran berkas, WAL, SHM dan hasil pemeriksaan lewat koneksi tulis. */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // A missing parameter becomes an empty string, which is still passed on for lookup.
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val db = tenant(registryService, email)
        // Both the database and its file must resolve, and each failure gets its own 404 message.
        if (db == null) {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val file = registryService.tenantDbFile(email)
        if (file == null) {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Berkas DB tenant tidak ada"))
            return
        }
        val temuan = mutableListOf<BoTableCount>()
        // Defaults of 0 and "" stand if the check stores nothing, and a stored null is mapped back
        // to 0 or "" when responding.
        val userVersion = AtomicReference<Int?>(0)
        val integrity = AtomicReference<String?>("")
        try {
            // Pemeriksaan mengisi temuan, userVersion dan integrity.
            db.useWriterConnection(BoToolsRoutesInstallBoToolsRoutesClosure1x4x1(temuan, userVersion, integrity))
        } catch (e: Exception) {
            // Any exception is logged and answered with a 500 carrying its message, so no partial
            // results are sent.
            println("[BoTools] diagnosa DB $email gagal: ${e.message}")
            call.respond(
                HttpStatusCode.InternalServerError,
                BoAksiResponse(false, "Gagal membaca DB: ${e.message}"),
            )
            return
        }
        // Sidecar paths are the database path plus a suffix, so "toko.db" checks "toko.db-wal",
        // and an absent sidecar reports size 0.
        val wal = File("${file.path}-wal")
        val shm = File("${file.path}-shm")
        call.respond(
            BoDatabaseInfo(
                namaBerkas = file.name,
                ukuranDb = file.length(),
                ukuranWal = if (wal.exists()) wal.length() else 0L,
                ukuranShm = if (shm.exists()) shm.length() else 0L,
                userVersion = userVersion.get() ?: 0,
                quickCheck = integrity.get().orEmpty(),
                tabel = temuan,
            ),
        )
    }
}
