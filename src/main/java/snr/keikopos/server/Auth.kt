/*
 * Issues and checks HMAC-signed bearer tokens and registration tickets, checks the admin token,
 * and finds the caller's IP for Ktor calls. tandaTangan builds `jenis|email|expiryMs.hexsig`, and
 * emailDariToken reverses it, both keyed by kunciServer. The jenis segment keeps an auth token
 * from passing as a registration ticket and vice versa. kunciServer is resolved once on first use,
 * so ServerData.baseDir must already point at the data folder by then.
 */
package snr.keikopos.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import snr.keikopos.models.UsersMasterModel

// Token server: `jenis|email|berlakuSampaiMs` + "." + HMAC-SHA256, seperti token support
// (SupportMode). Kunci dari setelan KEIKOPOS_SECRET; tanpa setelan, kunci acak dibuat sekali dan
// disimpan di folder data (`.server-secret`).

private const val MASA_TOKEN_MS = 30L * 24 * 60 * 60 * 1000
/**
 * 30 × 60 × 1000 = 1,800,000 ms. The auth token lifetime above is 2,592,000,000 ms.
 */
private const val MASA_TIKET_MS = 30L * 60 * 1000

/**
 * Resolved once by lazy: environment first, then the stored file, otherwise 32 random bytes
 * encoded without padding into 43 characters and written to the file. Later restarts then keep the
 * same key.
 */
private val kunciServer: String by lazy {
    System.getenv("KEIKOPOS_SECRET")?.takeIf { it.isNotBlank() } ?: run {
        val berkas = File(ServerData.baseDir, ".server-secret")
        berkas.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() } ?: run {
            val acak = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val teks = Base64.getUrlEncoder().withoutPadding().encodeToString(acak)
            berkas.parentFile?.mkdirs()
            berkas.writeText(teks)
            teks
        }
    }
}

/** HMAC-SHA256 dari [data] dengan [secret], heksadesimal huruf kecil. */
fun hmacSha256(data: String, secret: String): String {
    // Hex output doubles the length: 32 MAC bytes become 64 characters.
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
    return mac.doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
}

/** Kunci HMAC token support. */
fun secretTokenSupport(): String = kunciServer

/**
 * The email is trimmed and lowercased and the expiry is an absolute time in ms, so verification
 * needs no stored state.
 */
private fun tandaTangan(jenis: String, email: String, masaMs: Long): String {
    val muatan = "$jenis|${email.trim().lowercase()}|${System.currentTimeMillis() + masaMs}"
    return "$muatan.${hmacSha256(muatan, kunciServer)}"
}

/** Email pemilik token [jenis] yang sah dan belum kedaluwarsa, atau null. */
private fun emailDariToken(jenis: String, token: String): String? {
    // Tolerates a pasted "Bearer " prefix.
    val t = token.trim().removePrefix("Bearer ").trim()
    val idx = t.lastIndexOf('.')
    // lastIndexOf because the payload itself contains dots from the email. An index of 0 or at the
    // end means an empty payload or empty signature.
    if (idx <= 0 || idx >= t.length - 1) return null
    val muatan = t.substring(0, idx)
    val sig = hmacSha256(muatan, kunciServer)
    // Compares the recomputed hex signature in constant time before trusting any payload field.
    if (!MessageDigest.isEqual(sig.toByteArray(), t.substring(idx + 1).toByteArray())) return null
    val bag = muatan.split('|')
    // A ticket signed as "reg" fails here when checked as "auth", and the reverse.
    if (bag.size != 3 || bag[0] != jenis) return null
    val sampai = bag[2].toLongOrNull() ?: return null
    // Expiry is strict: a token is rejected at exactly its expiry time.
    return bag[1].takeIf { it.isNotEmpty() && sampai > System.currentTimeMillis() }
}

/** Token akses tenant untuk master yang baru login. */
fun createAuthToken(user: UsersMasterModel): String = tandaTangan("auth", user.email, MASA_TOKEN_MS)

/**
 * Checks only validity and not which tenant owns the token.
 */
fun verifyAuthToken(token: String): Boolean = emailDariToken("auth", token) != null

/** Token sah dan milik [email]. */
fun verifyAuthToken(token: String, email: String): Boolean =
    emailDariToken("auth", token)?.equals(email.trim(), ignoreCase = true) == true

/** Token panel admin: sama dengan setelan KEIKOPOS_ADMIN_TOKEN; tanpa setelan semua ditolak. */
fun verifyAdminToken(token: String): Boolean {
    // An unset or blank variable rejects every token, including an empty one.
    val admin = System.getenv("KEIKOPOS_ADMIN_TOKEN")?.takeIf { it.isNotBlank() } ?: return false
    return token.isNotBlank() && MessageDigest.isEqual(admin.toByteArray(), token.trim().toByteArray())
}

/**
 * Bearer token dari header Authorization sah untuk tenant [email]: token milik email itu, atau
 * token support yang masih berlaku.
 */
fun requireValidAuth(call: ApplicationCall, email: String): Boolean {
    // A missing header or a bare "Bearer " gives an empty token and is refused.
    val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim().orEmpty()
    if (token.isEmpty()) return false
    return verifyAuthToken(token, email) || SupportMode.verifikasi(token) != null
}

/**
 * The extension and the top-level function both compile to a static method taking ApplicationCall,
 * so distinct JVM names avoid a signature clash.
 */
@JvmName("requireValidAuthCall")
fun ApplicationCall.requireValidAuth(email: String): Boolean = requireValidAuth(this, email)

/** Tiket registrasi: bukti OTP email sudah terverifikasi, berlaku 30 menit. */
fun buatRegistrationTicket(email: String): String = tandaTangan("reg", email, MASA_TIKET_MS)

/** Email pemilik tiket yang sah, atau null. */
fun verifikasiRegistrationTicket(ticket: String): String? = emailDariToken("reg", ticket)

/** IP pemanggil; di belakang proxy dari X-Forwarded-For / X-Real-IP. */
fun ipPemanggil(call: ApplicationCall): String =
    call.request.headers["X-Forwarded-For"]?.substringBefore(',')?.trim()?.takeIf { it.isNotEmpty() }
        ?: call.request.headers["X-Real-IP"]?.trim()?.takeIf { it.isNotEmpty() }
        ?: call.request.origin.remoteHost

/**
 * Same JVM name separation as requireValidAuthCall.
 */
@JvmName("ipPemanggilCall")
fun ApplicationCall.ipPemanggil(): String = ipPemanggil(this)
