/*
 * Sends an OTP text to a phone number through an HTTP gateway set by environment variables and
 * returns whether the gateway accepted it. Both variables are read on every call.
 */
package snr.keikopos.server

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A single OkHttp-backed client, created on first use and reused for every send.
 */
private val klienWa by lazy { HttpClient(OkHttp) }

/**
 * Kirim kode OTP lewat gateway WhatsApp: POST JSON `{phone, message}` ke setelan
 * KEIKOPOS_WA_URL (token opsional KEIKOPOS_WA_TOKEN sebagai Bearer). Tanpa setelan tidak ada
 * yang dikirim. Mengembalikan true bila gateway menerima pesan.
 */
suspend fun deliverWhatsAppOtp(phone: String, code: String): Boolean {
    val url = System.getenv("KEIKOPOS_WA_URL")?.takeIf { it.isNotBlank() } ?: run {
        logger.warn("[WhatsApp] KEIKOPOS_WA_URL kosong: OTP ke {} tidak dikirim", phone)
        return false
    }
    val isi = buildJsonObject {
        put("phone", phone.trim())
        put("message", "Kode OTP Anda: $code. Berlaku 10 menit, jangan berikan kepada siapa pun.")
    }
    // A network error and a non-2xx reply both return false. Failures are logged with the phone
    // number as passed in, untrimmed.
    return runCatching {
        klienWa.post(url) {
            System.getenv("KEIKOPOS_WA_TOKEN")?.takeIf { it.isNotBlank() }?.let { bearerAuth(it) }
            contentType(ContentType.Application.Json)
            setBody(isi.toString())
        }.status.isSuccess()
    }.onFailure { logger.warn("[WhatsApp] gagal kirim OTP ke {}: {}", phone, it.message) }.getOrDefault(false)
}
