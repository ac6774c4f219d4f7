/*
 * Talks to the pulsa server for one store, using credentials loaded from settings. Every call goes
 * through one private request function. That function builds the URL, adds the agent and bearer
 * headers, sends a JSON body on POST, and turns a non-2xx status into an exception. Transaction
 * calls decode the reply as IAKResponse; price lists and deposits decode into the types declared
 * here. The HTTP client and JSON configuration are shared by all provider instances.
 */
package snr.keikopos.shared.ppob

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import snr.keikopos.shared.network.IAKResponse

/** Produk prabayar dari daftar harga penyedia. */
@Serializable
data class ProdukPrabayarPpob(
    val pulsa_code: String? = null,
    val pulsa_op: String? = null,
    val pulsa_nama: String? = null,
    val pulsa_nominal: String? = null,
    val pulsa_price: Double? = null,
    val pulsa_type: String? = null,
    val pulsa_deskripsi: String? = null,
    val masaaktif: String? = null,
)

/** Produk pascabayar dari daftar penyedia. */
@Serializable
data class ProdukPascabayarPpob(val code: String? = null, val name: String? = null, val type: String? = null)

/** Pengajuan setoran deposit: jumlah yang harus ditransfer (diminta + kode unik) dan tujuan bayarnya. */
@Serializable
data class HasilDepositPpob(
    val refId: String,
    val status: String,
    val jumlahDiminta: Double,
    val kodeUnik: Int,
    val jumlahTransfer: Double,
    val kodeAgen: String,
    val kanal: String? = null,
    val bank: String,
    val accountNo: String? = null,
    val paymentMethod: String? = null,
    val notes: String? = null,
    val pesan: String? = null,
)

/**
 * A single client serves every instance. A connection must open within 10 s, and a whole request
 * may take up to 90 s.
 */
private val klienPpob = HttpClient(OkHttp) {
    install(HttpTimeout) {
        connectTimeoutMillis = 10_000
        requestTimeoutMillis = 90_000
    }
}

/**
 * Unknown keys are ignored, so extra fields from the server do not break decoding.
 */
private val jsonPpob = Json { ignoreUnknownKeys = true; explicitNulls = false }

/**
 * Klien API server pulsa di alamat setelan toko `ppob.serverAlamat`. Semua panggilan berupa JSON di
 * bawah `/api/ppob/`, bertanda `X-Kode-Agen` dan `Authorization: Bearer <kunci>`. Jawaban HTTP
 * non-2xx dilempar sebagai galat; penolakan transaksi datang sebagai [IAKResponse] dengan rc-nya.
 */
class ServerPulsaPpobProvider(private val kredensial: KredensialServerPulsa) {

    private suspend fun panggil(metode: HttpMethod, jalur: String, isi: Map<String, Any?> = emptyMap()): String {
        // Whitespace and trailing slashes are trimmed from the stored address, so "…/" and "…"
        // both lead to ".../api/ppob/<path>".
        val jawab = klienPpob.request(kredensial.alamat.trim().trimEnd('/') + "/api/ppob/" + jalur) {
            method = metode
            header("X-Kode-Agen", kredensial.kodeAgen)
            bearerAuth(kredensial.kunci)
            // Only POST sends a body, so `isi` has no effect on GET calls.
            if (metode == HttpMethod.Post) {
                // Numbers stay JSON numbers. Any other value becomes a JSON string via toString,
                // and null becomes JSON null.
                val json = JsonObject(isi.mapValues { (_, v) -> if (v is Number) JsonPrimitive(v) else JsonPrimitive(v?.toString()) })
                setBody(TextContent(json.toString(), ContentType.Application.Json))
            }
        }
        // The body is read before the status check, so the error message can include the first 200
        // characters of the reply.
        val teks = jawab.bodyAsText()
        check(jawab.status.isSuccess()) { "Server pulsa menjawab HTTP ${jawab.status.value}: ${teks.take(200)}" }
        return teks
    }

    /**
     * Transaction endpoints always use POST, and their replies must decode as IAKResponse.
     */
    private suspend fun transaksi(jalur: String, isi: Map<String, Any?>): IAKResponse =
        jsonPpob.decodeFromString(IAKResponse.serializer(), panggil(HttpMethod.Post, jalur, isi))

    /** Saldo deposit agen sebagai teks angka; bila penyedia menolak, pesan penolakannya. */
    suspend fun checkBalance(): String {
        // An empty map still sends a JSON body "{}".
        val r = transaksi("saldo", emptyMap())
        // Only rc "00" counts as success. A missing balance shows as "0.0"; a rejection without a
        // message shows as "rc <code>".
        return if (r.rc == "00") (r.balance ?: 0.0).toString() else r.message ?: "rc ${r.rc}"
    }

    /**
     * Decoding uses the reified list type, so the reply must be a JSON array.
     */
    suspend fun getPriceList(): List<ProdukPrabayarPpob> =
        jsonPpob.decodeFromString(panggil(HttpMethod.Get, "pricelist/prabayar"))

    /**
     * This is the postpaid counterpart of getPriceList, decoded the same way.
     */
    suspend fun getPostpaidPriceList(): List<ProdukPascabayarPpob> =
        jsonPpob.decodeFromString(panggil(HttpMethod.Get, "pricelist/pascabayar"))

    /** Isi produk prabayar [kodeProduk] ke nomor [noHp]. */
    suspend fun topup(refId: String, noHp: String, kodeProduk: String): IAKResponse =
        transaksi("prabayar/topup", mapOf("ref_id" to refId, "hp" to noHp, "pulsa_code" to kodeProduk))

    /** Status transaksi prabayar menurut ref id. */
    suspend fun inquiry(refId: String): IAKResponse = transaksi("prabayar/status", mapOf("ref_id" to refId))

    /** Cek tagihan pascabayar; `tr_id` jawaban dipakai untuk membayarnya. */
    suspend fun inquiryPostpaid(kodeProduk: String, noHp: String, refId: String): IAKResponse =
        transaksi("pascabayar/inquiry", mapOf("code" to kodeProduk, "hp" to noHp, "ref_id" to refId))

    /**
     * `trId` is the `tr_id` returned by inquiryPostpaid for the same bill.
     */
    suspend fun payPostpaid(trId: String): IAKResponse = transaksi("pascabayar/bayar", mapOf("tr_id" to trId))

    /**
     * Looks up a postpaid transaction by the same ref id used at inquiry.
     */
    suspend fun checkStatusPostpaid(refId: String): IAKResponse = transaksi("pascabayar/status", mapOf("ref_id" to refId))

    /** Ajukan setoran deposit [jumlah] lewat kanal [bank]. */
    suspend fun deposit(refId: String, jumlah: Double, bank: String): HasilDepositPpob =
        jsonPpob.decodeFromString(
            HasilDepositPpob.serializer(),
            panggil(HttpMethod.Post, "deposit", mapOf("ref_id" to refId, "jumlah" to jumlah, "bank" to bank)),
        )
}
