/*
 * Issues six-digit one-time codes for an email address and keeps them in memory with an expiry
 * time and an attempt limit. The code is delivered through the Resend HTTP API when RESEND_API_KEY
 * was set at construction, and otherwise written as a .eml file into a pickup directory. A correct
 * code passed to verifyOtp consumes the entry and marks the email as verified in a second map,
 * which isVerified reads and clearVerified resets. Expiry in both maps is measured with the
 * injected clock, so tests can control time.
 */
package snr.keikopos.server

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.File
import java.security.SecureRandom
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * OTP register email: dikirim via Resend bila RESEND_API_KEY terisi,
 * selain itu disimpan sebagai file .eml di direktori Pickup (default C:\inetpub\mailroot\Pickup).
 */
class OtpService(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val pickupDir: File = File("C:\\inetpub\\mailroot\\Pickup"),
) {
    // Fields are mutable and are only changed while verifyOtp holds this entry's monitor.
    private class OtpEntry(var kode: String, var kedaluwarsaMs: Long, var sisaPercobaan: Int)

    private val random = SecureRandom()
    private val otps = ConcurrentHashMap<String, OtpEntry>()
    private val verifiedEmails = ConcurrentHashMap<String, Long>() // email -> expiration time

    // Jalur Resend aktif bila env RESEND_API_KEY terisi; pengirim dari env RESEND_FROM.
    private val resendKey: String? = System.getenv("RESEND_API_KEY")?.trim()?.ifEmpty { null }
    private val resendFrom: String = System.getenv("RESEND_FROM")?.trim()?.ifEmpty { null }
        ?: "KeikoPOS OTP <otp@mailer.example>"

    /** True bila jalur Resend aktif (RESEND_API_KEY terisi). */
    val usingResend: Boolean get() = resendKey != null

    /** Generate & kirim OTP 6 digit ke e-mail. Kembalikan kode. */
    fun generateAndSendOtp(email: String): String {
        bersihkanKedaluwarsa()
        // nextInt(900_000) yields 0..899_999, so adding 100_000 gives 100_000..999_999 and the
        // code is always six digits.
        val kode = (100_000 + random.nextInt(900_000)).toString()
        // Replaces any earlier entry for this email, so an older code stops working and the
        // attempt count resets to MAKS_PERCOBAAN.
        otps[email] = OtpEntry(kode, clock() + KEDALUWARSA_MS, MAKS_PERCOBAAN)

        println("Sending OTP Code to $email (via ${if (usingResend) "Resend" else "IIS Pickup"})")
        if (usingResend) {
            sendViaResend(email, kode)
        } else {
            saveEmailToPickup(email, kode)
        }
        return kode
    }

    /** Kirim OTP via Resend HTTP API. */
    private fun sendViaResend(email: String, kode: String) {
        // usingResend already guarantees a key here; this line only turns the nullable field into
        // a non-null value.
        val key = resendKey ?: throw IllegalArgumentException("RESEND_API_KEY kosong")
        val html = """
            <html><body style="font-family: sans-serif;">
              <p>Kode verifikasi <strong>KeikoPOS</strong> Anda:</p>
              <p style="font-size:28px;font-weight:700;letter-spacing:6px;">$kode</p>
              <p>Berlaku 10 menit. Abaikan email ini bila Anda tidak memintanya.</p>
            </body></html>
        """.trimIndent()
        val payload = buildJsonObject {
            put("from", resendFrom)
            put("to", buildJsonArray { add(email) })
            put("subject", "Kode Verifikasi KeikoPOS: $kode")
            put("html", html)
        }.toString()

        // Blocks the calling thread until the HTTP request finishes. A new client is created for
        // each send and closed in the finally block.
        runBlocking {
            val client = HttpClient(OkHttp)
            try {
                val resp = client.post("https://api.resend.com/emails") {
                    header("Authorization", "Bearer $key")
                    contentType(ContentType.Application.Json)
                    setBody(payload)
                }
                val body = resp.bodyAsText()
                // Any non-2xx status becomes an exception carrying the response body, so the
                // caller of generateAndSendOtp sees the failure.
                if (resp.status.value !in 200..299) {
                    throw IllegalStateException("Resend HTTP ${resp.status.value}: $body")
                }
                println("send-otp: Resend OK utk $email")
            } catch (e: IllegalStateException) {
                throw e
            } catch (e: Exception) {
                throw IllegalStateException("Resend gagal: ${e.message}", e)
            } finally {
                client.close()
            }
        }
    }

    private fun saveEmailToPickup(email: String, kode: String) {
        try {
            if (!pickupDir.exists()) pickupDir.mkdirs()
            // Replacing '@' and '.' keeps the address usable in a file name, and the millisecond
            // prefix separates repeated requests for the same email.
            val filename = "otp_${System.currentTimeMillis()}_${email.replace("@", "_").replace(".", "_")}.eml"
            val emlFile = File(pickupDir, filename)

            val date = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME)
            val emlContent = buildString {
                append("From: \"KeikoPOS OTP\" <otp@mailer.example>\r\n")
                // Removing CR and LF keeps the address on a single header line, so it cannot add
                // extra headers.
                append("To: ${email.replace("\r", "").replace("\n", "")}\r\n")
                append("Subject: KeikoPOS OTP Verification\r\n")
                append("Date: $date\r\n")
                append("MIME-Version: 1.0\r\n")
                append("Content-Type: text/html; charset=utf-8\r\n")
                append("\r\n")
                append("<html>\r\n")
                append("<body style=\"font-family: sans-serif;\">\r\n")
                append("    <p>Your verification code is: <strong>$kode</strong>.</p>\r\n")
                append("    <p>It will expire in 10 minutes.</p>\r\n")
                append("</body>\r\n")
                append("</html>\r\n")
            }
            emlFile.writeBytes(emlContent.toByteArray(Charsets.UTF_8))
            println("Email saved to: ${emlFile.absolutePath}")
        } catch (e: Exception) {
            System.err.println("Failed to save OTP email: ${e.message}")
        }
    }

    /** Verifikasi kode. TRUE bila benar; salah mengurangi percobaan, habis → OTP hangus. */
    fun verifyOtp(email: String, code: String): Boolean {
        val entry = otps[email] ?: return false
        return synchronized(entry) {
            // The entry may have been replaced or removed between the lookup and taking the lock.
            // Checking identity makes a stale entry fail instead of counting against the new one.
            if (otps[email] !== entry) return false
            if (clock() > entry.kedaluwarsaMs) {
                // The two-argument remove deletes only if the key still maps to this entry, so a
                // code issued concurrently survives.
                otps.remove(email, entry)
                return false
            }
            if (entry.kode == code) {
                otps.remove(email, entry)

                // Mark as verified for 15 minutes
                markAsVerified(email)
                return true
            }
            // Starting from 5, the fifth wrong guess brings the count to 0 and removes the entry,
            // so later guesses return false.
            entry.sisaPercobaan -= 1
            if (entry.sisaPercobaan <= 0) otps.remove(email, entry)
            false
        }
    }

    fun isVerified(email: String): Boolean {
        val expiry = verifiedEmails[email] ?: return false
        if (clock() > expiry) {
            verifiedEmails.remove(email)
            return false
        }
        return true
    }

    // The default is 15 × 60 × 1000 = 900_000 ms after the current clock value.
    fun markAsVerified(email: String, durationMs: Long = 15 * 60 * 1000L) {
        verifiedEmails[email] = clock() + durationMs
    }

    fun clearVerified(email: String) {
        verifiedEmails.remove(email)
    }

    fun bersihkanKedaluwarsa() {
        val s = clock()
        // Uses a strict '<' while verifyOtp rejects only when the time is '>' the expiry, so a
        // code is still accepted at exactly its expiry millisecond.
        otps.entries.removeIf { it.value.kedaluwarsaMs < s }
    }

    companion object {
        const val KEDALUWARSA_MS = 10 * 60 * 1000L // 10 menit
        const val MAKS_PERCOBAAN = 5
    }
}
