/*
 * Sends one base64 image plus a fixed extraction prompt to a chat-completions endpoint and turns
 * the model's JSON reply into an OcrResponse holding invoice header fields and item rows.
 * extractItems builds the request body, normalizes the endpoint, and hands off to kirimChat, which
 * posts and retries only transient statuses. A non-2xx reply becomes an error response; otherwise
 * parseItems reads the first choice, strips code fences and decodes an object or a bare array.
 * Every instance owns one HttpClient that serves all calls until close() is called, and
 * extractItems catches any Exception and returns it as success = false instead of throwing.
 */
package snr.keikopos.server

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import snr.keikopos.ocr.PesanGalatAi

/**
 * Normalisasi base URL jadi endpoint chat/completions yang lengkap.
 * Menerima base URL gaya OpenAI: `.../v1` -> `.../v1/chat/completions`.
 * Kalau sudah berisi path lengkap (atau bentuk lain), dibiarkan apa adanya.
 */
fun normalisasiEndpointChat(baseUrl: String): String {
  // Whitespace and trailing slashes are removed first, so a base written as "…/v1/" with a
  // trailing space still matches the suffix checks below.
  val bersih = baseUrl.trim().trimEnd('/')
  // Traces: "…/v1/" becomes "…/v1/chat/completions"; "…/v1/chat/completions/" loses only its
  // slash; "…/v2" or a bare host is returned trimmed but otherwise unchanged.
  return when {
    bersih.endsWith("/chat/completions") -> bersih
    bersih.endsWith("/v1") -> "$bersih/chat/completions"
    else -> bersih
  }
}

/**
 * Holds a single HTTP client for the life of the instance, so one instance can serve many
 * extractItems calls, and close() must come last.
 */
class OcrProxyService {

    /**
     * These Json settings configure the ContentNegotiation plugin that serializes the request
     * body; response bodies are read as text and parsed separately in parseItems with the default
     * Json instance.
     */
    private val httpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                coerceInputValues = true
                isLenient = true
            })
        }
        // The timeouts apply to each attempt. With MAX_PERCOBAAN = 2 and a 1.5 s pause, the worst
        // case is about 120 + 1.5 + 120 = 241.5 s before extractItems returns.
        install(HttpTimeout) {
            // Connect 30 dtk, request/socket 120 dtk.
            connectTimeoutMillis = 30_000
            requestTimeoutMillis = 120_000
            socketTimeoutMillis = 120_000
        }
    }

    /**
     * The apiKey goes out as a Bearer header. An empty providers list leaves the "provider" key
     * out of the body entirely, and the result is always an OcrResponse rather than a thrown
     * Exception.
     */
    suspend fun extractItems(
        imageBase64: String,
        apiKey: String,
        model: String = "agnes/agnes-3.0-flash",
        providers: List<String> = listOf("Agnes"),
        baseUrl: String = "https://ocr.example/v1/chat/completions",
        mediaType: String = "image/jpeg"
    ): OcrResponse {
        try {
            // The default argument only covers an omitted model; an explicitly passed blank or
            // whitespace string also falls back to the same model id here.
            val effectiveModel = model.ifBlank { "agnes/agnes-3.0-flash" }
            val endpoint = normalisasiEndpointChat(baseUrl)
            val body = buildJsonObject {
                put("model", effectiveModel)
                // The key is skipped rather than sent as an empty array when no providers are
                // given.
                if (providers.isNotEmpty()) {
                    putJsonArray("provider") {
                        for (p in providers) add(p)
                    }
                }
                putJsonArray("messages") {
                    addJsonObject {
                        put("role", "user")
                        // The content array pairs the prompt text with the image as a data URL.
                        // imageBase64 is embedded as given, so mediaType must describe the actual
                        // image bytes.
                        putJsonArray("content") {
                            addJsonObject {
                                put("type", "text")
                                put("text", PROMPT_EKSTRAK)
                            }
                            addJsonObject {
                                put("type", "image_url")
                                putJsonObject("image_url") {
                                    put("url", "data:$mediaType;base64,$imageBase64")
                                }
                            }
                        }
                    }
                }
                // The output cap of 4096 tokens is what can produce finish_reason "length", which
                // parseItems turns into a "split the photo" error. Temperature 0 and the
                // json_object response format keep replies as plain JSON.
                put("max_tokens", 4096)
                put("temperature", 0.0)
                put("response_format", JsonObject(mapOf("type" to JsonPrimitive("json_object"))))
            }

            // Retries for 429 and 5xx happen inside kirimChat. By the time this returns, the
            // response is either 2xx, a non-transient error, or the last allowed attempt.
            val httpResponse = kirimChat(endpoint, apiKey, body)

            val statusCode = httpResponse.status.value
            // The body is read before the status check, so the upstream error text is available
            // both for the log and for PesanGalatAi.ringkas.
            val responseText = httpResponse.bodyAsText()
            if (statusCode !in 200..299) {
                // Log ringkas error upstream ke terminal server.
                println("[OcrProxy] Upstream error $statusCode for model=$effectiveModel baseUrl=$endpoint")
                // Only the first 800 characters are logged, so a long HTML error page does not
                // flood the terminal.
                println("[OcrProxy] Upstream body: ${responseText.take(800)}")
                return OcrResponse(
                    success = false,
                    error = PesanGalatAi.ringkas(statusCode, responseText, endpoint)
                )
            }

            // parseItems can itself throw, for example when the body is not JSON or its root is
            // not an object. That exception reaches the catch below and its message becomes the
            // error.
            val hasil = parseItems(responseText)
            // Tanpa baris barang sama sekali dianggap gagal, dengan pesan yang jelas.
            if (hasil.success && hasil.items.isEmpty()) {
                return hasil.copy(
                    success = false,
                    error = "AI menjawab tetapi tidak ada baris barang. Periksa model/provider konfigurasi OCR server (model=$effectiveModel)."
                )
            }
            return hasil
        } catch (e: Exception) {
            // An exception without a message, which Kotlin allows, still yields a non-null error
            // string.
            return OcrResponse(success = false, error = e.message ?: "Unknown error")
        }
    }

    /**
     * Kirim permintaan chat completions dengan retry terbatas di sisi server.
     *
     * Hanya status sementara (429 atau 5xx) yang diulangi, dengan jeda singkat,
     * sampai batas jumlah percobaan tercapai.
     */
    private suspend fun kirimChat(
        endpoint: String,
        apiKey: String,
        body: JsonObject
    ): io.ktor.client.statement.HttpResponse {
        // The counter is incremented before each post, so the first attempt counts as 1 and is
        // compared against MAX_PERCOBAAN afterwards.
        var percobaan = 0
        while (true) {
            percobaan++
            val response = httpClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                headers {
                    append("Authorization", "Bearer $apiKey")
                    append("HTTP-Referer", "https://pos.example")
                    append("X-Title", "KeikoPOS Server OCR")
                }
                setBody(body)
            }
            val status = response.status.value
            // Transient means 429 or any 5xx. Other failures such as 400 or 401 are returned on
            // the first attempt, since repeating them would give the same answer.
            val sementara = status == 429 || status in 500..599
            // Trace with MAX_PERCOBAAN = 2: a 503 on attempt 1 (1 < 2) loops again, and attempt 2
            // is returned whatever its status. A 200 or a 404 on attempt 1 is returned at once.
            if (status in 200..299 || !sementara || percobaan >= MAX_PERCOBAAN) {
                return response
            }
            // The discarded response is read to the end so its connection can be released. A
            // failure while reading is ignored, because this response is thrown away anyway.
            runCatching { response.bodyAsText() } // buang sisa body
            println("[OcrProxy] HTTP $status (percobaan $percobaan/$MAX_PERCOBAAN) — ulangi dalam ${JEDA_ULANG_MS} ms")
            // The pause is a fixed, suspending delay that does not block a thread and does not
            // grow between attempts.
            delay(JEDA_ULANG_MS)
        }
    }

    /**
     * Expects a chat-completions envelope: choices[0].message.content holding the model's text,
     * which must itself be JSON.
     */
    private fun parseItems(responseBody: String): OcrResponse {
        val json = Json.parseToJsonElement(responseBody).jsonObject
        // A missing "choices" key gives an error response, but a root that is not an object makes
        // jsonObject throw, which ends in extractItems' catch.
        val choices = json["choices"]?.jsonArray ?: return OcrResponse(false, error = "No choices")
        if (choices.isEmpty()) return OcrResponse(false, error = "Empty choices")

        // Only the first choice is used; any further choices are ignored.
        val choice = choices[0].jsonObject
        // finish_reason "length" = hasil AI terpotong karena kehabisan max_tokens.
        val finishReason = choice["finish_reason"]?.jsonPrimitive?.contentOrNull
        // This is checked before the content is read, so a cut-off partial JSON is never parsed
        // into an incomplete item list.
        if (finishReason == "length") {
            return OcrResponse(
                success = false,
                error = "Hasil baca terpotong karena baris terlalu banyak. Foto per bagian lalu ulangi."
            )
        }
        val message = choice["message"]?.jsonObject ?: return OcrResponse(false, error = "No message")
        // A JSON null content yields the string "null", which parses to JsonNull below and lands
        // in the "unknown format" branch. Content sent as an array makes jsonPrimitive throw
        // outside this method's try.
        val content = message["content"]?.jsonPrimitive?.content ?: return OcrResponse(false, error = "No content")

        // Strips one leading "```json" or "```" fence and one trailing "```". The order matters:
        // removing "```" first would leave "json" in front of the object.
        val cleaned = content.trim()
            .removePrefix("```json")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()

        return try {
            val parsed = Json.parseToJsonElement(cleaned)
            // An object supplies header fields plus "items", while a bare array is treated as item
            // rows with no header fields. Any other root, such as a number or null, is rejected.
            when (parsed) {
                is JsonObject -> {
                    // Objek: { noNota, supplier, brand, ppnRate, ppnAmount, dpp, items: [ {...} ] }
                    val items = parsed["items"]?.jsonArray?.let {
                        // This decoding uses the default Json instance. An item key not declared
                        // in OcrItemResponse, or null for a non-null field such as nama, throws
                        // here and is turned into the "Gagal membaca JSON" error.
                        Json.decodeFromJsonElement<List<OcrItemResponse>>(it)
                    } ?: emptyList()
                    // Header values are read loosely through teks and angka, so "11" and 11 both
                    // give 11.0. terminHari is truncated by toInt, so 30.7 becomes 30.
                    OcrResponse(
                        success = true,
                        noNota = teks(parsed, "noNota"),
                        supplier = teks(parsed, "supplier"),
                        brand = teks(parsed, "brand"),
                        noDo = teks(parsed, "noDo"),
                        ppnRate = angka(parsed, "ppnRate"),
                        ppnAmount = angka(parsed, "ppnAmount"),
                        dpp = angka(parsed, "dpp"),
                        tanggal = teks(parsed, "tanggal"),
                        totalTercetak = angka(parsed, "totalTercetak"),
                        potonganAkhir = angka(parsed, "potonganAkhir"),
                        ongkir = angka(parsed, "ongkir"),
                        terminHari = angka(parsed, "terminHari")?.toInt(),
                        items = items
                    )
                }
                is JsonArray -> {
                    // Array item saja: [ {...}, {...} ]
                    OcrResponse(
                        success = true,
                        items = Json.decodeFromJsonElement<List<OcrItemResponse>>(parsed)
                    )
                }
                else -> OcrResponse(false, error = "Format JSON tidak dikenal")
            }
        } catch (e: Exception) {
            // Only the exception message is logged. The raw model text is not printed on a parse
            // failure.
            println("[OcrProxy] Parse error: ${e.message}")
            OcrResponse(false, error = "Gagal membaca JSON dari AI: ${e.message}")
        }
    }

    /**
     * Returns null for a missing key, a JSON null or a blank string. It is only called with the
     * object matched in parseItems, which is what the cast relies on.
     */
    private fun teks(element: JsonElement, kunci: String): String? =
        (element as JsonObject)[kunci]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

    private fun angka(element: JsonElement, kunci: String): Double? =
        (element as JsonObject)[kunci]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()

    /**
     * Releases the client's resources; the instance is not meant to serve calls after this.
     */
    fun close() {
        httpClient.close()
    }

    /**
     * The caps below bound both the latency and the number of upstream requests per extractItems
     * call.
     */
    private companion object {
        /**
         * Jumlah percobaan total (1 awal + ulangan) untuk error sementara, dan
         * jeda sebelum tiap ulangan.
         */
        const val MAX_PERCOBAAN = 2
        /**
         * This fixed pause of 1.5 s is applied only before the second attempt.
         */
        const val JEDA_ULANG_MS = 1_500L
    }

    /**
     * The serializable request shape; mediaType defaults to JPEG when the field is absent.
     */
    @Serializable
    data class OcrRequest(
        val image: String,
        val email: String? = null,
        val mediaType: String = "image/jpeg"
    )

    /**
     * Every field has a default, so a row missing a key decodes with that default. For example, a
     * missing konversi becomes 1.0 and a missing diskon becomes 0.0.
     */
    @Serializable
    data class OcrItemResponse(
        /** Kode barang di faktur/label (PLU/kode supplier/EAN) — best-effort fuzzy match
         *  ke master barang di app. Kosong jika tidak terbaca. */
        val barcode: String? = null,
        val nama: String = "",
        val qty: Double = 0.0,
        /** Harga per SATUAN TERKECIL (pcs) — bukan per kemasan. */
        val hargaSatuan: Double = 0.0,
        /** Isi kemasan dalam pcs (1 = satuan terjual sudah pcs). */
        val konversi: Double = 1.0,
        /** Satuan yang dibeli: pcs / dus / karton / box / roll / pack / lsn */
        val satuan: String? = null,
        /** Teks kemasan di faktur, mis. "10X6", "24 pcs" (opsional). */
        val deskripsiKemasan: String? = null,
        /** Nominal diskon sebaris dalam Rupiah (0 jika tidak ada). */
        val diskon: Double = 0.0
    )

    /**
     * success decides how the other fields should be read. Most failure paths set only error,
     * while the empty-items path at extractItems also keeps the parsed header fields.
     */
    @Serializable
    data class OcrResponse(
        val success: Boolean,
        val noNota: String? = null,
        val supplier: String? = null,
        val brand: String? = null,
        val noDo: String? = null,
        val ppnRate: Double? = null,
        val ppnAmount: Double? = null,
        val dpp: Double? = null,
        val tanggal: String? = null,
        val totalTercetak: Double? = null,
        val potonganAkhir: Double? = null,
        val ongkir: Double? = null,
        val terminHari: Int? = null,
        val items: List<OcrItemResponse> = emptyList(),
        val error: String? = null
    )

    /**
     * An absent "rows" decodes to an empty list.
     */
    @Serializable
    data class OcrConfigListRequest(
        val rows: List<OcrConfigRowRequest> = emptyList()
    )

    /**
     * The defaults apply only when a key is absent; an explicit JSON null stays null, because each
     * field is nullable.
     */
    @Serializable
    data class OcrConfigRowRequest(
        val id: String? = null,
        val apiKey: String? = null,
        val model: String? = "agnes/agnes-3.0-flash",
        val providers: String? = "Agnes",
        val baseUrl: String? = "https://ocr.example/v1/chat/completions",
        val isActive: Boolean? = true
    )
}

/**
 * Sent verbatim as the text part of every request. The JSON key names it asks for must stay in
 * step with the keys read by teks/angka and the property names of OcrItemResponse, or those values
 * decode as null or defaults.
 */
private const val PROMPT_EKSTRAK = """
Anda adalah OCR data extractor untuk faktur pembelian Indonesia.
TUGAS: Ekstrak nomor nota (invoice), nama supplier, dan SEMUA item barang dari gambar faktur.
Kembalikan JSON object: {"noNota": "...", "supplier": "...", "items": [...]}

FIELD LEVEL ATAS (bukan per item):
- noNota: string (nomor faktur/invoice supplier — setelah kata "No", "NO", "INV", "Faktur",
  "Nota", "SHC No", "No. SU", "No. PO". null jika tidak ada)
- supplier: string (nama perusahaan PENJUAL di header — PT/Toko/CV/UD/AG yang menjual.
  Contoh: "GUDANG STANDARD UNICHARM", "PT. DELTA SATRIA DEWATA". null jika tidak ada)
- brand: string (opsional — brand/jenis barang dominan di faktur jika supplier punya banyak
  sub-brand. Contoh: supplier "DELTA SATRIA DEWATA" berisi item PIATOS → brand "PIATOS".
  null jika tidak terlihat)
- noDo: string (nomor surat jalan / PO / delivery order jika ada di footer — null jika tidak)
- ppnRate: number (persentase PPN yang tercetak di faktur, mis. 11 atau 10. null jika faktur
  tanpa PPN — sering di faktur supplier untuk usaha NON-PKP)
- ppnAmount: number (nominal total PPN dalam Rupiah. null jika tidak ada)
- dpp: number (Dasar PPN / subtotal sebelum PPN, dalam Rupiah. null jika tidak ada)
- tanggal: string (tanggal faktur/nota dalam format YYYY-MM-DD. Perhatikan urutan tanggal
  Indonesia (DD/MM/YYYY) — "05/11/2026" = 5 November 2026. null jika tidak terbaca)
- totalTercetak: number (angka TOTAL yang DICETAK di faktur, Rupiah — termasuk PPN & potongan
  akhir bila ada. Dipakai aplikasi untuk memeriksa hasil baca; null jika tidak terbaca)
- potonganAkhir: number (potongan/rabat yang dicetak di bawah daftar item, BUKAN potongan per
  baris, dalam Rupiah. 0/null jika tidak ada)
- ongkir: number (ongkos kirim / biaya angkut / bongkar muat di faktur, Rupiah. 0/null jika tidak)
- terminHari: number (tempo pembayaran bila tercetak, mis. "30 HARI" → 30. null jika tunai/tidak
  tercetak)

SETIAP ITEM HARUS BERISI:
- barcode: string (kode item di faktur — bisa PLU, kode supplier, EAN, atau null.
  Ambil apa adanya, aplikasi yang fuzzy-match ke master barang)
- nama: string (nama barang bersih, tanpa kode di depan)
- qty: number (jumlah yang DIBELI dalam satuan yang tercantum; default 1)
- hargaSatuan: number (harga per SATUAN TERKECIL (pcs/buah) dalam Rupiah — BUKAN per dus/karton/box.
  Jika faktur cetak per kemasan, HITUNG: hargaPerPcs = hargaPerKemasan / isiKemasan)
- konversi: number (isi kemasan dalam pcs; 1 jika satuan terjual sudah = pcs)
- satuan: string (satuan yang dibeli: "pcs", "dus", "karton", "box", "roll", "pack", "lsn")
- deskripsiKemasan: string (opsional — teks yang menyatakan isi kemasan, mis. "10X6", "24 pcs",
  "1 BOX 10 PCS". null jika tidak ada)
- diskon: number (nominal Rupiah sebaris dari kolom diskon/potongan/rabat; 0 jika kosong)

ATURAN PENTING:
1. BACA SETIAP BARIS — jangan lewatkan item apapun
2. `barcode` di faktur SUPPLIER sering BERBEDA dari kode barang di aplikasi.
   Ambil KODE DI FAKTUR apa adanya; aplikasi akan fuzzy-match. Jika 2 kolom
   ("Kode Supplier" & "Kode Item"), pilih yang paling pendek sebagai ID unik item.
3. Jika tulisan buram, tetap ekstrak sebisanya
4. Harga dalam Rupiah — JANGAN konversi ke mata uang lain
5. Angka titik (1.500) = ribuan; koma (1,5) = desimal
6. Qty: "2", "2x", "2 pcs", "2 dus" → ambil angkanya saja
7. Tanpa barcode di faktur, set barcode = null
8. Abaikan header toko, tanggal, informasi non-item
9. Nama supplier = yang MENJUAL (di header atas); bukan AG/Gudang/penerima
10. Jika PPN dipisah di faktur (ada baris "PPN" & "DPP"), ekstrak ppnRate/ppnAmount/dpp
    — HPP aplikasi disimpan PRE-PPN, jadi nilai itu penting untuk koreksi laporan.
11. Jika PPN TIDAK ada di faktur (umumnya untuk usaha non-PKP), set ppnRate/ppnAmount/dpp = null
12. `totalTercetak` = angka TOTAL akhir faktur, BUKAN subtotal/DPP. Kalau jumlah baris yang kamu
    hasilkan tidak sama dengan angka itu, PERIKSA ULANG baris yang salah (qty/harga/diskon) sebelum
    menjawab. JANGAN mengubah `totalTercetak` supaya cocok dengan hasil hitungmu.
13. `potonganAkhir` dan `ongkir` hanya angka yang BENAR-BENAR tercetak di faktur (bukan hasil hitung
    sendiri). Kosongkan (0) bila tidak ada barisnya.

## KONTEKS — STRUKTUR DATA APLIKASI

**BeliHead**: noTrx ← noNota; supplier ← fuzzy match Supplier.kode; namaSupplier ← OCR supplier;
dpp/ppnRate/ppnAmount ← dari OCR; total = dpp + ppnAmount (atau harga terakhir jika PPN tidak ada).

**BeliDetail**: kodeBarang ← fuzzy match dari `barcode` OCR; namaBarang, hpp (per pcs),
qty, satuan (pcs dasar), satuan2 (kemasan: dus/karton/box), konversi (isi dus dalam pcs),
subTotal (bruto = hpp × qty × konversi), subDiscount (nominal diskon).

**Barang**: kode, nama, satuan, hpp (per pcs). **BarangMultiprice**: satuan + qty (isi kemasan)
per kode barang. **Supplier**: kode, nama. Nama supplier di faktur sering beda ejaan/gaya
("UNICHARM GUDANG STD" ≈ "PT. UNICHARM INDONESIA", "DELTA SATRIA DEWATA" bisa satu supplier
ataupun dipisah per brand di DB — aplikasi yang memilih).

## CONTOH — FAKTUR PER DUS / PPN DIPEMISAH

Faktur:
  PT. DELTA SATRIA DEWATA  No Faktur: URCSI2610153674
  ----------------------------------
  24208 KING STIX JAGUNG BAKAR 15GR 10X6X15GR  10 pcs  98.999,79  16.499,96
  24137 PIATOS SAPI PANGGANG 15GR 6X10          10 pcs  98.999,79  16.499,96
  ----------------------------------
  Subtotal: 145.624,88   DPP: 120.260,79   PPN: 14.431,29   TOTAL: 145.625

Output benar:
{
  "noNota": "URCSI2610153674",
  "supplier": "PT. DELTA SATRIA DEWATA",
  "brand": "PIATOS",
  "ppnRate": 11, "ppnAmount": 14431.29, "dpp": 120260.79,
  "items": [
    {"barcode": "24208", "nama": "KING STIX JAGUNG BAKAR 15GR",
     "qty": 10, "satuan": "pcs", "konversi": 1,
     "deskripsiKemasan": "10X6",
     "hargaSatuan": 1650, "diskon": 0},
    {"barcode": "24137", "nama": "PIATOS SAPI PANGGANG 15GR",
     "qty": 10, "satuan": "pcs", "konversi": 1,
     "deskripsiKemasan": "6X10",
     "hargaSatuan": 1650, "diskon": 0}
  ]
}
PENJELASAN: `hargaSatuan` = 16.499,96 / 10 = 1.650 (per pcs) — BUKAN 98.999,79 (per kemasan/box).
`konversi` = 1 karena satuan terjual sudah pcs; `deskripsiKemasan` dipakai aplikasi untuk
mengetahui isi box jika perlu.

CONTOH FAKTUR NON-PKP (tanpa PPN):
  TOKO MAJU JAYA  No: INV-2024-001
  8991234567890 KOPI ABC 250GR  2 x 15.000  30.000
  TOTAL: 30.000
Output:
{"noNota": "INV-2024-001", "supplier": "TOKO MAJU JAYA", "brand": null,
 "ppnRate": null, "ppnAmount": null, "dpp": null,
 "items": [
   {"barcode": "8991234567890", "nama": "KOPI ABC 250GR", "qty": 2,
    "satuan": "pcs", "konversi": 1, "deskripsiKemasan": null,
    "hargaSatuan": 15000, "diskon": 0}
]}

KELUARKAN HANYA JSON OBJECT. Jangan teks lain, markdown, atau komentar.
"""
