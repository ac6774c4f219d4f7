/*
 * Forwards a help question to an upstream chat-completion endpoint and always returns a
 * success-or-error HelpAskResponse instead of throwing. ask builds a system prompt from fixed
 * instructions plus up to 3000 characters of guide text. It pairs that prompt with the user's
 * question in a JSON body and posts it through the shared OkHttp-backed client with a bearer key.
 * A 2xx reply goes to parseAnswer, which tries several response shapes in turn; other statuses are
 * logged and summarised by PesanGalatAi.ringkas. The client lives as long as the service instance
 * and is released by close.
 */
package snr.keikopos.server

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import snr.keikopos.ocr.PesanGalatAi

/**
 * Help AI Proxy Service - forwards help questions to an upstream chat completion endpoint with context injection
 */
class HelpProxyService {
    
    /**
     * One client is shared by every ask call on this instance, so connections are reused until
     * close is called.
     */
    private val httpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            // This configuration applies only to bodies decoded through ContentNegotiation;
            // parseAnswer parses with the default Json instead.
            json(Json {
                ignoreUnknownKeys = true
                coerceInputValues = true
                isLenient = true
            })
        }
        install(HttpTimeout) {
            // A connection must open within 30 seconds, while the whole request and each socket
            // read may take up to 120 seconds.
            connectTimeoutMillis = 30_000
            requestTimeoutMillis = 120_000
            socketTimeoutMillis = 120_000
        }
    }
    
    /**
     * Request shape for a help question, where context defaults to an empty string and email may
     * be absent; ask takes its values as separate parameters.
     */
    @Serializable
    data class HelpAskRequest(
        val question: String,
        val context: String = "",
        val email: String? = null
    )
    
    /**
     * On success, answer holds the parsed text and may still be null when no known field was
     * found; on failure, error holds the message.
     */
    @Serializable
    data class HelpAskResponse(
        val success: Boolean,
        val answer: String? = null,
        val error: String? = null
    )
    
    /**
     * Proxy chat completion dengan context injection dari panduan aplikasi
     */
    suspend fun ask(
        question: String,
        context: String,
        apiKey: String,
        model: String = "agnes/agnes-3.0-flash",
        providers: List<String> = listOf("Agnes"),
        baseUrl: String = "https://ai-router.example/v1/chat/completions"
    ): HelpAskResponse {
        // 1. Buat system prompt dengan context
        val systemPrompt = buildString {
            append("Kamu adalah asisten bantuan untuk aplikasi KeikoPOS (aplikasi kasir / point-of-sale).\n")
            append("Jawab dalam Bahasa Indonesia, singkat dan praktis, dengan langkah konkret yang bisa langsung dilakukan user.\n")
            append("Gunakan informasi dari panduan aplikasi berikut jika relevan:")
            
            // With blank context the guide header is skipped, so the rules section follows the
            // instruction line directly.
            if (context.isNotBlank()) {
                append("\n\n=== PANDUAN APLIKASI ===\n")
                // Only the first 3000 characters are kept, so a 5000-character guide loses its
                // last 2000 characters.
                append(context.take(3000))
            }
            
            append("\n=== ATURAN ===\n")
            append("- Jangan menyebutkan bahwa kamu AI atau model bahasa.\n")
            append("- Sebutkan menu/nama layar sesuai panduan (contoh: Master > Barang, Transaksi > Penjualan).\n")
            append("- Jika tidak yakin, jawab jujur \"tidak ditemukan di panduan\" dan sarankan membuka menu Bantuan.\n") 
            append("- Jangan berhalusinasi fitur yang tidak ada di panduan.")
        }
        
        // 2. Buat request body dalam format OpenAI-compatible
        val body = buildJsonObject {
            // A blank model string falls back to the default model name rather than sending an
            // empty value.
            put("model", model.ifBlank { "agnes/agnes-3.0-flash" })
            // Each provider name becomes a string element, and an empty list sends an empty array.
            putJsonArray("provider") {
                providers.forEach { add(JsonPrimitive(it)) }
            }
            putJsonArray("messages") {
                addJsonObject {
                    put("role", "system")
                    put("content", systemPrompt)
                }
                addJsonObject {
                    put("role", "user")
                    put("content", question)
                }
            }
            // Caps the reply at 1024 tokens, and a low temperature of 0.2 keeps answers close to
            // the guide.
            put("max_tokens", 1024)
            put("temperature", 0.2)
        }
        
        /**
         * Network, timeout and encoding failures inside this block are all turned into a failed
         * response, so callers never see an exception.
         */
        return try {
            val response = httpClient.request {
                method = HttpMethod.Post
                url(normalisasiEndpointChat(baseUrl))
                contentType(ContentType.Application.Json)
                headers {
                    append("Authorization", "Bearer $apiKey")
                    append("HTTP-Referer", "https://pos-vendor.example")
                    append("X-Title", "KeikoPOS Server Help AI")
                }
                setBody(body)
            }
            
            val status = response.status.value
            // Only 2xx codes count as success; for example, a 301 or a 404 goes to the error
            // branch.
            if (status in 200..299) {
                val responseBody = response.bodyAsText()
                val answer = parseAnswer(responseBody)
                HelpAskResponse(
                    success = true,
                    answer = answer
                )
            } else {
                // The body is read even on error so the summary and the log can show the
                // upstream's reason.
                val errorBody = response.bodyAsText()
                println("[HelpProxy] Upstream error $status")
                // At most 800 characters are logged, so a 2000-character error page is cut to its
                // first 800.
                println("[HelpProxy] Upstream body: ${errorBody.take(800)}")
                HelpAskResponse(
                    success = false,
                    error = PesanGalatAi.ringkas(status, errorBody, baseUrl)
                )
            }
            
        } catch (e: Exception) {
            // A missing exception message is replaced by a fixed fallback, so error is never null
            // here.
            HelpAskResponse(
                success = false,
                error = e.message ?: "Unknown error"
            )
        }
    }
    
    /**
     * Parse jawaban dari berbagai format response (robust)
     */
    private fun parseAnswer(responseBody: String): String? {
        // Parsing stops at the first shape that yields text, in this order: chat choices, then
        // output items, then top-level fields.
        return try {
            val json = Json.parseToJsonElement(responseBody).jsonObject
            
            // Coba format OpenAI chat completions
            json["choices"]?.jsonArray?.takeIf { it.isNotEmpty() }?.let { choices ->
                choices[0].jsonObject["message"]?.jsonObject?.get("content")?.jsonPrimitive?.content?.let {
                    // Because let is inline, this return leaves parseAnswer directly, skipping the
                    // later formats.
                    return it
                }
            }
            
            // Coba format Responses API
            json["output"]?.jsonArray?.takeIf { it.isNotEmpty() }?.let { output ->
                output[0].jsonObject["content"]?.jsonArray?.takeIf { it.isNotEmpty() }?.let { content ->
                    content[0].jsonObject["text"]?.jsonPrimitive?.content?.let {
                        return it
                    }
                }
            }
            
            // Fallback: coba langsung content/text/answer
            json["content"]?.jsonPrimitive?.content?.let { return it }
            // A field that holds an object or array makes jsonPrimitive throw, which the catch
            // below turns into null.
            json["text"]?.jsonPrimitive?.content?.let { return it }
            json["answer"]?.jsonPrimitive?.content?.let { return it }
            
            null
        } catch (e: Exception) {
            // Malformed JSON or a non-object root yields null, so ask still reports success with
            // no answer.
            null
        }
    }
    
    /**
     * Call this once the service is no longer needed, to release the client's connections and
     * threads.
     */
    fun close() {
        httpClient.close()
    }
}
