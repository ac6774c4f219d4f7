/*
 * Stand-in server pulsa (PPOB) untuk uji dan jalan lokal — BUKAN penyedia pembayaran sungguhan.
 * Menjawab panggilan yang dibuat `snr.keikopos.shared.ppob.ServerPulsaPpobProvider` dan
 * mengerjakannya sungguh-sungguh pada keadaan di memorinya sendiri: saldo deposit agen, daftar harga,
 * tagihan pascabayar, transaksi dengan statusnya, dan setoran deposit. Yang tidak bisa dikerjakan
 * (kunci salah, produk atau tagihan tak dikenal, nomor tujuan salah, saldo kurang) dijawab gagal.
 *
 * Jalan: `java -cp <classpath> ppobstandin.PpobStandinKt`, setelan lingkungan PPOB_STANDIN_PORT
 * (8181), PPOB_STANDIN_AGEN (AGEN01), PPOB_STANDIN_KUNCI (wajib), PPOB_STANDIN_SALDO (1000000).
 * Toko memakainya dengan SettingToko `ppob.serverAlamat` = `http://127.0.0.1:<port>`,
 * `ppob.serverKodeAgen` = agen dan `ppob.serverKodeAkses` = kunci.
 * Operator stand-in: POST /standin/tagihan {code,hp,nama,periode,nominal,admin} membuka tagihan,
 * POST /standin/deposit/lunas {ref_id} menandai setoran sudah ditransfer (saldo bertambah).
 */
package ppobstandin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private class Produk(val kode: String, val op: String, val nama: String, val nominal: String, val harga: Double, val tipe: String)
private class Tagihan(val code: String, val hp: String, val nama: String, val periode: String, val nominal: Double, val admin: Double)
private class Transaksi(val refId: String, val trId: String, val kode: String, val hp: String, val harga: Double,
                        var status: String, var rc: String, var pesan: String, var sn: String? = null,
                        val tagihan: Tagihan? = null)
private class Setoran(val refId: String, val jumlah: Double, val kodeUnik: Int, val bank: String, val rekening: String, var status: String)

/** Keadaan stand-in satu agen. */
class KeadaanPpob(val agen: String, val kunci: String, var saldo: Double) {
    private val prabayar = listOf(
        Produk("tsel5", "TELKOMSEL", "Telkomsel 5.000", "5000", 5_350.0, "pulsa"),
        Produk("tsel10", "TELKOMSEL", "Telkomsel 10.000", "10000", 10_250.0, "pulsa"),
        Produk("isat10", "INDOSAT", "Indosat 10.000", "10000", 10_400.0, "pulsa"),
        Produk("tseldata5", "TELKOMSEL", "Data 5GB 30 hari", "5GB", 45_000.0, "data"),
        Produk("pln20", "PLN", "Token PLN 20.000", "20000", 20_150.0, "pln"),
        Produk("gopay50", "GOPAY", "Saldo GoPay 50.000", "50000", 50_900.0, "etoll"),
    )
    private val pascabayar = mapOf("PLNPOSTPAID" to "PLN Pascabayar", "BPJS" to "BPJS Kesehatan", "PDAM" to "PDAM Kota")
    /**
     * Open bills, transactions, deposits, the counter and the agent balance are held only in this
     * object's memory, so a restart forgets every ref id and resets the balance, unlike a live
     * provider, which keeps its agents' records between runs.
     */
    private val tagihan = mutableListOf<Tagihan>()
    private val transaksi = mutableMapOf<String, Transaksi>()
    private val setoran = mutableMapOf<String, Setoran>()
    private var urut = 0

    private fun jawab(t: Transaksi) = buildJsonObject {
        put("rc", t.rc); put("message", t.pesan); put("status", t.status); put("ref_id", t.refId); put("tr_id", t.trId)
        put("code", t.kode); put("hp", t.hp); put("price", t.harga); put("balance", saldo); t.sn?.let { put("sn", it) }
        t.tagihan?.let { g ->
            putJsonObject("iakData") {
                put("tr_id", t.trId); put("tr_name", g.nama); put("hp", g.hp); put("period", g.periode)
                put("nominal", g.nominal); put("admin", g.admin); t.sn?.let { put("sn", it) }
            }
        }
    }

    private fun gagal(rc: String, pesan: String) = buildJsonObject {
        put("rc", rc); put("message", pesan); put("status", "GAGAL"); put("balance", saldo)
    }

    private fun tidakDikenal() = buildJsonObject { put("rc", "14"); put("message", "Transaksi tidak ditemukan"); put("status", "ERROR") }

    private fun nomorSah(hp: String) = hp.length in 6..20 && hp.all { it.isDigit() }

    private fun terbitSn() = "SN" + System.currentTimeMillis().toString().takeLast(8) + (++urut).toString().padStart(6, '0')

    @Synchronized fun saldoAgen() = buildJsonObject { put("rc", "00"); put("message", "SUCCESS"); put("balance", saldo) }

    @Synchronized fun daftarPrabayar() = JsonArray(prabayar.map { p ->
        buildJsonObject {
            put("pulsa_code", p.kode); put("pulsa_op", p.op); put("pulsa_nama", p.nama); put("pulsa_nominal", p.nominal)
            put("pulsa_price", p.harga); put("pulsa_type", p.tipe); put("pulsa_deskripsi", p.nama); put("masaaktif", "30")
        }
    })

    @Synchronized fun daftarPascabayar() = JsonArray(pascabayar.map { (kode, nama) ->
        buildJsonObject { put("code", kode); put("name", nama); put("type", if (kode == "PLNPOSTPAID") "pln" else kode.lowercase()) }
    })

    /** Isi prabayar: saldo dipotong harga produk; ref id yang sama menjawab transaksi yang sudah ada. */
    @Synchronized fun topup(refId: String, hp: String, kode: String): JsonObject {
        transaksi[refId]?.let { return jawab(it) }
        val p = prabayar.firstOrNull { it.kode == kode } ?: return gagal("13", "Kode produk tidak dikenal")
        val t = Transaksi(refId, "TR${++urut}", kode, hp, p.harga, "GAGAL", "", "")
        when {
            !nomorSah(hp) -> { t.rc = "14"; t.pesan = "Nomor tujuan salah" }
            saldo < p.harga -> { t.rc = "17"; t.pesan = "Saldo deposit tidak cukup" }
            else -> { saldo -= p.harga; t.rc = "00"; t.status = "SUKSES"; t.pesan = "Transaksi sukses"; t.sn = terbitSn() }
        }
        transaksi[refId] = t
        return jawab(t)
    }

    @Synchronized fun status(refId: String): JsonObject = transaksi[refId]?.let { jawab(it) } ?: tidakDikenal()

    /** Cek tagihan: tagihan terbuka untuk produk dan nomor itu menjadi transaksi INQUIRY yang siap dibayar. */
    @Synchronized fun inquiryPasca(kode: String, hp: String, refId: String): JsonObject {
        if (kode !in pascabayar) return gagal("13", "Kode produk tidak dikenal")
        val g = tagihan.firstOrNull { it.code == kode && it.hp == hp } ?: return gagal("14", "Tagihan tidak ditemukan atau sudah lunas")
        val t = Transaksi(refId, "TR${++urut}", kode, hp, g.nominal + g.admin, "INQUIRY", "00", "Tagihan ditemukan", tagihan = g)
        transaksi[refId] = t
        return jawab(t)
    }

    /** Bayar tagihan hasil inquiry: saldo dipotong total tagihan dan tagihan ditutup. */
    @Synchronized fun bayarPasca(trId: String): JsonObject {
        val t = transaksi.values.firstOrNull { it.trId == trId && it.tagihan != null } ?: return tidakDikenal()
        if (t.status != "INQUIRY") return jawab(t)
        if (t.tagihan !in tagihan) { t.rc = "14"; t.status = "GAGAL"; t.pesan = "Tagihan sudah lunas"; return jawab(t) }
        if (saldo < t.harga) return gagal("17", "Saldo deposit tidak cukup")
        saldo -= t.harga
        tagihan.remove(t.tagihan)
        t.rc = "00"; t.status = "SUKSES"; t.pesan = "Pembayaran sukses"; t.sn = terbitSn()
        return jawab(t)
    }

    /** Ajukan setoran: jumlah + kode unik 3 digit ke rekening kanal; saldo bertambah saat dilunasi. */
    @Synchronized fun ajukanSetoran(refId: String, jumlah: Double, bank: String): Pair<HttpStatusCode, JsonObject> {
        val kanal = mapOf("BCA" to "VA BCA", "BRI" to "VA BRI", "MANDIRI" to "VA Mandiri", "BNI" to "VA BNI", "QRIS" to "QRIS")
        val k = bank.trim().uppercase()
        if (k !in kanal) return HttpStatusCode.BadRequest to gagal("21", "Kanal setoran $bank tidak dikenal")
        if (jumlah < 200_000.0) return HttpStatusCode.BadRequest to gagal("22", "Setoran minimum 200000")
        if (refId in setoran) return HttpStatusCode.Conflict to gagal("23", "Ref id setoran sudah dipakai")
        val s = Setoran(refId, jumlah, 100 + (++urut * 37) % 900, k, "88${agen.filter { it.isDigit() }.padStart(4, '0')}${urut.toString().padStart(8, '0')}", "PENDING")
        setoran[refId] = s
        return HttpStatusCode.OK to buildJsonObject {
            put("refId", refId); put("status", s.status); put("jumlahDiminta", s.jumlah); put("kodeUnik", s.kodeUnik)
            put("jumlahTransfer", s.jumlah + s.kodeUnik); put("kodeAgen", agen); put("kanal", kanal[k]); put("bank", k)
            put("accountNo", s.rekening); put("paymentMethod", if (k == "QRIS") "QRIS" else "VIRTUAL_ACCOUNT")
            put("notes", "Transfer tepat ${(s.jumlah + s.kodeUnik).toLong()} sebelum 24 jam"); put("pesan", "Setoran menunggu transfer")
        }
    }

    @Synchronized fun lunasiSetoran(refId: String): JsonObject {
        val s = setoran[refId] ?: return tidakDikenal()
        if (s.status == "PENDING") { s.status = "SUKSES"; saldo += s.jumlah }
        return buildJsonObject { put("rc", "00"); put("status", s.status); put("balance", saldo) }
    }

    @Synchronized fun bukaTagihan(code: String, hp: String, nama: String, periode: String, nominal: Double, admin: Double): JsonObject {
        if (code !in pascabayar || !nomorSah(hp) || nominal <= 0.0) return gagal("13", "Tagihan tidak sah")
        tagihan += Tagihan(code, hp, nama, periode, nominal, admin)
        return buildJsonObject { put("rc", "00"); put("message", "Tagihan dibuka") }
    }
}

private suspend fun RoutingContext.jawabJson(isi: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    call.respondText(isi.toString(), ContentType.Application.Json, status)

private suspend fun RoutingContext.isi(): Map<String, String> =
    runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull().orEmpty()
        .mapValues { (_, v) -> v.jsonPrimitive.contentOrNull.orEmpty() }

/** Rute stand-in di atas [keadaan]. */
fun Application.modulPpobStandin(keadaan: KeadaanPpob) {
    suspend fun RoutingContext.sah(): Boolean {
        val ok = call.request.headers["X-Kode-Agen"] == keadaan.agen &&
            call.request.headers["Authorization"] == "Bearer ${keadaan.kunci}"
        if (!ok) jawabJson(buildJsonObject { put("rc", "41"); put("message", "Kode agen atau kunci salah") }, HttpStatusCode.Unauthorized)
        return ok
    }
    routing {
        post("/api/ppob/saldo") { if (sah()) jawabJson(keadaan.saldoAgen()) }
        get("/api/ppob/pricelist/prabayar") { if (sah()) jawabJson(keadaan.daftarPrabayar()) }
        get("/api/ppob/pricelist/pascabayar") { if (sah()) jawabJson(keadaan.daftarPascabayar()) }
        post("/api/ppob/prabayar/topup") {
            if (sah()) isi().let { jawabJson(keadaan.topup(it["ref_id"].orEmpty(), it["hp"].orEmpty(), it["pulsa_code"].orEmpty())) }
        }
        post("/api/ppob/prabayar/status") { if (sah()) jawabJson(keadaan.status(isi()["ref_id"].orEmpty())) }
        post("/api/ppob/pascabayar/inquiry") {
            if (sah()) isi().let { jawabJson(keadaan.inquiryPasca(it["code"].orEmpty(), it["hp"].orEmpty(), it["ref_id"].orEmpty())) }
        }
        post("/api/ppob/pascabayar/bayar") { if (sah()) jawabJson(keadaan.bayarPasca(isi()["tr_id"].orEmpty())) }
        post("/api/ppob/pascabayar/status") { if (sah()) jawabJson(keadaan.status(isi()["ref_id"].orEmpty())) }
        post("/api/ppob/deposit") {
            if (sah()) isi().let {
                val (status, hasil) = keadaan.ajukanSetoran(it["ref_id"].orEmpty(), it["jumlah"]?.toDoubleOrNull() ?: 0.0, it["bank"].orEmpty())
                jawabJson(hasil, status)
            }
        }
        post("/standin/deposit/lunas") { jawabJson(keadaan.lunasiSetoran(isi()["ref_id"].orEmpty())) }
        post("/standin/tagihan") {
            isi().let {
                jawabJson(keadaan.bukaTagihan(it["code"].orEmpty(), it["hp"].orEmpty(), it["nama"].orEmpty(), it["periode"].orEmpty(),
                    it["nominal"]?.toDoubleOrNull() ?: 0.0, it["admin"]?.toDoubleOrNull() ?: 0.0))
            }
        }
    }
}

fun main() {
    val env = System.getenv()
    val kunci = env["PPOB_STANDIN_KUNCI"]?.takeIf { it.isNotBlank() } ?: error("PPOB_STANDIN_KUNCI wajib diisi")
    val keadaan = KeadaanPpob(env["PPOB_STANDIN_AGEN"] ?: "AGEN01", kunci, env["PPOB_STANDIN_SALDO"]?.toDoubleOrNull() ?: 1_000_000.0)
    val port = env["PPOB_STANDIN_PORT"]?.toIntOrNull() ?: 8181
    println("[PpobStandin] stand-in server pulsa di 127.0.0.1:$port, agen ${keadaan.agen}")
    embeddedServer(Netty, port = port, host = "127.0.0.1") { modulPpobStandin(keadaan) }.start(wait = true)
}
