/*
 * Builds one user-facing line for a failed AI provider call from the HTTP status, endpoint and
 * response body. ringkas picks the meaning of the status, derives the host, and appends the
 * provider's own message that pesanPenyedia extracts.
 */
package snr.keikopos.ocr

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Pesan galat singkat untuk pengguna dari jawaban gagal penyedia AI. */
object PesanGalatAi {
    /**
     * Ringkas galat HTTP [status] dari [endpoint]: arti status, host penyedia, dan pesan penyedia
     * (`error.message`, `error` atau `message` dari badan JSON, atau awal badan teks; maks. 200 huruf).
     */
    fun ringkas(status: Int, badan: String, endpoint: String): String {
        // In a Kotlin when the first match wins, so 504 maps to the timeout text before the
        // 500..599 range can apply.
        val arti = when (status) {
            400 -> "Permintaan ditolak penyedia AI"
            401, 403 -> "Kunci API AI tidak valid atau tidak berhak"
            402 -> "Saldo/kredit penyedia AI habis"
            404 -> "Endpoint atau model AI tidak ditemukan"
            408, 504 -> "Penyedia AI terlalu lama menjawab"
            413 -> "Gambar/permintaan terlalu besar untuk penyedia AI"
            429 -> "Batas permintaan penyedia AI tercapai, coba lagi sebentar"
            in 500..599 -> "Server penyedia AI sedang bermasalah"
            else -> "Penyedia AI menjawab galat"
        }
        // An endpoint without a scheme has a null host and an unparseable one throws. Both fall
        // back to the trimmed endpoint text.
        val host = runCatching { URI(endpoint.trim()).host }.getOrNull() ?: endpoint.trim()
        // Whitespace runs, including newlines, become one space before the cut, so the 200
        // characters hold visible text.
        val pesan = pesanPenyedia(badan).replace(Regex("\\s+"), " ").trim().take(200)
        // For example, status 401 with an empty message gives "Kunci API AI tidak valid atau tidak
        // berhak (HTTP 401, <host>)" with no colon suffix.
        return "$arti (HTTP $status, $host)" + if (pesan.isNotEmpty()) ": $pesan" else ""
    }

    /**
     * Body that is not a JSON object, including invalid JSON or an array, is returned whole as the
     * message.
     */
    private fun pesanPenyedia(badan: String): String {
        val json = runCatching { Json.parseToJsonElement(badan).jsonObject }.getOrNull() ?: return badan
        fun teks(o: JsonObject?, kunci: String) = (o?.get(kunci) as? JsonPrimitive)?.content
        val error = json["error"]
        // Tries error.message, then error as a plain value, then top-level message. An object with
        // none of these yields "" rather than the raw body.
        return teks(error as? JsonObject, "message") ?: (error as? JsonPrimitive)?.content ?: teks(json, "message") ?: ""
    }
}
