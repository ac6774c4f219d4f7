/*
 * Accepts client diagnostic text over POST and appends it to a daily log file in a `diagnostics`
 * folder next to the tenant's database file. The request handler validates the tenant and body
 * size, keeps only JSON-looking lines, rotates an oversized day file, appends, then prunes old
 * files by the date in their names. File errors during rotation, writing or pruning are caught and
 * ignored, so the client still gets 200.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

import java.io.File
import java.time.LocalDate

/**
 * Compared with the text's character count, not its byte count.
 */
private const val BATAS_BADAN = 512L * 1024
/**
 * Checked before appending, so one batch can push a file past this size until the next request
 * rotates it.
 */
private const val BATAS_BERKAS = 2L * 1024 * 1024
private const val RETENSI_HARI = 30L

/**
 * Api untuk menerima log diagnostik dari klien SNR KEIKO.
 *
 * Menerima teks hasil NDJSON (satu objek per baris) lewat POST /ClientLog lalu menambahkannya ke berkas harian per tenant.
 */
fun Route.clientLogRoutes(registryService: RegistryService) {

    /**
     * Menambahkan baris-baris log klien ke berkas diagnostik milik tenant.
     *
     * @param email email tenant dari parameter permintaan.
     */
    post("/ClientLog") {
        val email = call.parameters["email"] ?: ""
        // A missing `email` is passed on as an empty string, and the tenant lookup decides whether
        // it resolves to a folder.
        val folder = registryService.tenantDbFile(email)?.parentFile
        if (folder == null) {
            call.respond(HttpStatusCode.NotFound, mapOf("message" to "Tenant tidak ditemukan"))
            return@post
        }
        val teks = call.receiveText()
        if (teks.length > BATAS_BADAN) {
            call.respond(HttpStatusCode.PayloadTooLarge, mapOf("message" to "Badan log terlalu besar"))
            return@post
        }
        // Blank lines and lines not starting with `{` are dropped silently, and the reply counts
        // only the kept lines.
        val baris = teks.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("{") }
            .toList()

        val dir = File(folder, "diagnostics").apply { if (!exists()) mkdirs() }
        // Putar berkas jika terlalu besar, agar tidak tumbuh tanpa batas.
        val berkas = File(dir, "client-${LocalDate.now()}.log")
        // Rotation replaces any existing `.1` file, so at most one older copy per day survives.
        if (berkas.exists() && berkas.length() > BATAS_BERKAS) {
            putarBerkas(berkas)
        }
        if (baris.isNotEmpty()) {
            try {
                berkas.appendText(baris.joinToString("\n", postfix = "\n"), Charsets.UTF_8)
            } catch (e: Exception) {
            }
        }
        // Pruning runs on every accepted request, even one with no kept lines.
        bersihkanBerkasLama(dir)

        call.respond(HttpStatusCode.OK, mapOf("diterima" to baris.size))
    }
}

/** Menggeser berkas saat ini menjadi berkas lama (.1). */
private fun putarBerkas(berkas: File) {
    try {
        val lama = File(berkas.parentFile, "${berkas.name}.1")
        if (lama.exists()) lama.delete()
        berkas.renameTo(lama)
    } catch (e: Exception) {
    }
}

/** Menghapus berkas log harian yang melewati batas retensi. */
private fun bersihkanBerkasLama(dir: File) {
    try {
        val ambang = LocalDate.now().minusDays(RETENSI_HARI)
        dir.listFiles()?.forEach { f ->
            if (!f.isFile || !f.name.startsWith("client-")) return@forEach
            val tgl = tanggalDariNamaBerkas(f.name) ?: return@forEach
            if (tgl.isBefore(ambang)) f.delete()
        }
    } catch (e: Exception) {
    }
}

/**
 * Menarik tanggal dari nama berkas pola `client-YYYY-MM-DD.log`.
 *
 * @return tanggal, atau `null` bila nama tidak cocok.
 */
private fun tanggalDariNamaBerkas(nama: String): LocalDate? {
    // A rotated name such as `client-YYYY-MM-DD.log.1` also reduces to `YYYY-MM-DD`, so rotated
    // copies expire with their day.
    val akhir = nama.removePrefix("client-").substringBefore(".log")
    if (akhir.isEmpty()) return null
    return try {
        LocalDate.parse(akhir)
    } catch (e: Exception) {
        null
    }
}
