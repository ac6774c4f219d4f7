/*
 * Decides which emails count as super admins, and issues and checks signed support tokens for
 * them. The list comes from the environment variable when it yields any entry. Otherwise it is the
 * union of superadmin.txt in the parent of ServerData.baseDir and in baseDir itself, reread on
 * every call. A token is "support|email|expiryMs", a dot, then an HMAC-SHA256 of that payload.
 * verifikasi accepts a token only if it is signed, unexpired and its email is still on the list.
 */
package snr.keikopos.server

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Akses Super Admin: token HMAC + daftar email di `superadmin.txt`.
 *
 * Sumber daftar:
 *  1. Env [ENV] (daftar koma-dipisah); bila terisi, berkas diabaikan.
 *  2. Selain itu gabungan isi **`<parent ServerData.baseDir>/superadmin.txt`**
 *     dan `<baseDir>/superadmin.txt`.
 */
object SupportMode {

    private const val NAMA_BERKAS = "superadmin.txt"

    /** Masa aktif token default (jam) — sekitar sepuluh tahun. */
    const val BERLAKU_JAM = 87600L

    fun lokasiBerkasSuperAdmin(): File {
        // If baseDir's absolute path has no parent, the file sits in baseDir itself, so both
        // locations become the same file.
        val parent = ServerData.baseDir.absoluteFile.parentFile ?: ServerData.baseDir.absoluteFile
        return File(parent, NAMA_BERKAS)
    }

    private fun lokasiBerkasSuperAdminDiData(): File =
        File(ServerData.baseDir.absoluteFile, NAMA_BERKAS)

    fun ringkasan(): String {
        val utama = lokasiBerkasSuperAdmin()
        return "superadmin=${daftarSuperAdmin().size} email, berkas=${utama.absolutePath} " +
            "(ada=${utama.isFile}), alternatif=${lokasiBerkasSuperAdminDiData().isFile}"
    }

    fun daftarSuperAdmin(): Set<String> {
        val dariEnv = System.getenv(ENV)
            ?.split(',')
            ?.map { it.trim().lowercase() }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
        // A non-empty environment list replaces the files entirely; a value of only commas or
        // spaces filters to empty and falls through to the files.
        if (dariEnv.isNotEmpty()) return dariEnv.toSet()

        return daftarSuperAdminBaca(lokasiBerkasSuperAdmin()) +
            daftarSuperAdminBaca(lokasiBerkasSuperAdminDiData())
    }

    fun apakahSuperAdmin(email: String?): Boolean {
        val e = email?.trim()?.lowercase() ?: return false
        if (e.isEmpty()) return false
        return daftarSuperAdmin().contains(e)
    }

    fun sumberDaftar(): String {
        if (!System.getenv(ENV).isNullOrBlank()) return "env:$ENV"
        return lokasiBerkasSuperAdmin().absolutePath
    }

    fun ubahSuperAdmin(email: String, aktif: Boolean): Set<String> {
        val surel = email.trim().lowercase()
        require(surel.isNotEmpty()) { "Email wajib diisi" }
        val sekarang = daftarSuperAdmin().toMutableSet()
        if (aktif) sekarang.add(surel) else sekarang.remove(surel)
        // When the environment variable is non-blank, the changed set is only returned and nothing
        // is written.
        if (System.getenv(ENV).isNullOrBlank()) {
            // The whole union is written to the parent-directory file, so emails found only in the
            // baseDir file are copied into it.
            tulisDaftar(sekarang)
            val diData = lokasiBerkasSuperAdminDiData()
            // Reads union both files, so removing an email from the parent file alone would leave
            // it active through the baseDir copy.
            if (!aktif && diData != lokasiBerkasSuperAdmin()) {
                val sisa = daftarSuperAdminBaca(diData)
                if (surel in sisa) tulisBerkas(diData, sisa - surel)
            }
        }
        return sekarang
    }

    fun tulisDaftar(emails: Set<String>) = tulisBerkas(lokasiBerkasSuperAdmin(), emails)

    private fun tulisBerkas(berkas: File, emails: Set<String>) {
        berkas.parentFile?.mkdirs()
        // Entries are normalised and sorted, e.g. {"B@x", "a@x"} becomes "a@x\nb@x\n".
        val isi = emails.map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .sorted()
            .joinToString("\n") + "\n"
        // Writing a .tmp sibling and then moving it over the target means readers see either the
        // old list or the complete new one.
        val sementara = File(berkas.parentFile, berkas.name + ".tmp")
        sementara.writeText(isi)
        Files.move(
            sementara.toPath(),
            berkas.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    data class Klaim(val email: String, val berlakuSampaiMs: Long)

    fun buatToken(email: String, jam: Long = BERLAKU_JAM): String {
        /**
         * Hours become milliseconds, e.g. jam = 1 adds 3,600,000 ms to the current time.
         */
        val sampai = System.currentTimeMillis() + jam * 60L * 60L * 1000L
        return buatTokenSampai(email, sampai)
    }

    private fun buatTokenSampai(email: String, berlakuSampaiMs: Long): String {
        val e = email.trim().lowercase()
        val muatan = "support|$e|$berlakuSampaiMs"
        return "$muatan.${hmacSha256(muatan, secretSupport())}"
    }

    fun verifikasi(token: String?): Klaim? {
        // Accepts either the bare token or an Authorization header value with a "Bearer " prefix.
        val t = token?.trim()?.removePrefix("Bearer ")?.trim()
        if (t.isNullOrEmpty()) return null
        // Splitting at the last dot keeps any dots in the email inside the payload; an empty
        // payload or empty signature is rejected.
        val idx = t.lastIndexOf('.')
        if (idx <= 0 || idx >= t.length - 1) return null
        val muatan = t.substring(0, idx)
        val sig = t.substring(idx + 1)
        // The signature is recomputed with the current secret, so changing the secret invalidates
        // every earlier token.
        if (hmacSha256(muatan, secretSupport()) != sig) return null
        val bag = muatan.split('|')
        if (bag.size != 3 || bag[0] != "support") return null
        val email = bag[1].trim().lowercase()
        val sampai = bag[2].toLongOrNull() ?: return null
        if (email.isEmpty() || sampai <= System.currentTimeMillis()) return null
        // Taking an email off the list makes its tokens fail at once, despite their long expiry.
        if (!apakahSuperAdmin(email)) return null
        return Klaim(email = email, berlakuSampaiMs = sampai)
    }

    /**
     * Gives an ISO local date-time in the system zone, without an offset; falls back to "" if the
     * conversion throws.
     */
    fun berlakuSampaiTeks(ms: Long): String = runCatching {
        val ldt = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(ms),
            ZoneId.systemDefault(),
        )
        ldt.toString()
    }.getOrDefault("")

    private fun daftarSuperAdminBaca(berkas: File): Set<String> {
        if (!berkas.isFile) return emptySet()
        return runCatching {
            // Text after '#' is dropped and blank lines are skipped; a read failure yields an
            // empty set instead of an error.
            berkas.readLines()
                .map { it.substringBefore('#').trim().lowercase() }
                .filter { it.isNotEmpty() }
                .toSet()
        }.getOrDefault(emptySet())
    }

    private fun secretSupport(): String = secretTokenSupport()

    private const val ENV = "KEIKOPOS_SUPERADMIN"
}
