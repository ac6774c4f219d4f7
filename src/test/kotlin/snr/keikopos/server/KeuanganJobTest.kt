/*
 * Tests the finance endpoints that devices post to: receivable and payable payments, cash in, cash
 * out and operating costs, and the chart of accounts with its balances and journals. Fixture rows
 * are written straight through the DAOs and documents go in through api. Checks then read both
 * persisted rows and endpoint replies, so each step depends on the running totals left by the
 * steps before it. Some endpoints answer with paged objects holding countAll and result, others
 * with plain arrays, and daftar reads either shape. Deleting and then restoring is checked to
 * recompute balances rather than keep stale ones.
 */
package snr.keikopos.server

import androidx.room.useReaderConnection
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpStatusCode
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.SupplierEntity

/** Piutang/hutang (job 30), kas dan biaya (job 31), akun dan jurnal (job 32) dari perangkat. */
class KeuanganJobTest {
    /**
     * Today's date as yyyy-MM-dd, from LocalDate.toString. Entries stamped with it fall within the
     * from=today filters used below.
     */
    private val hari = LocalDate.now().toString()

    /**
     * Sends the request and fails unless the status is OK, with the method, path and body in the
     * failure message.
     */
    private suspend fun TokoUji.ok(method: HttpMethod, path: String, body: String? = null) =
        api(method, path, body).also { assertEquals(HttpStatusCode.OK, it.status, "$method $path: ${it.bodyAsText()}") }

    /**
     * Reads a JSON field as its raw string content and throws if the key is absent.
     */
    private fun JsonElement.n(key: String) = jsonObject[key]!!.jsonPrimitive.content
    /** Baris jawaban [path]: larik langsung, atau `result` jawaban berhalaman. */
    private suspend fun TokoUji.daftar(path: String) = ok(Get, path).json().let { if (it is JsonObject) it["result"]!! else it }.jsonArray

    @Test
    fun `penerimaan piutang mengurangi sisa nota dan saldo pelanggan, hapus dan pulih menghitung ulang`() = tokoUji {
        // A customer with opening balance 10, and an unpaid sale of 100 to that customer.
        db().customerDao().upsert(CustomerEntity(id = "C1", kode = "C1", nama = "Budi", saldoAwal = 10.0))
        db().jualDao().upsertHead(JualHeadEntity(id = "J1", noTrx = "J1", tanggal = "2024-05-01", customer = "C1", total = 100.0, sisa = 100.0, sisaFaktur = 100.0))
        fun bayar(id: String, n: Int) = """{"entry":{"id":"$id","noTrx":"$id","tanggal":"2024-05-02","customer":"C1","jualId":"J1","bayar":$n}}"""
        // Checks that the sale's sisa and sisaFaktur both equal sisa, that lunas is 0 or 1, and
        // that the customer's saldo is as expected. A null lunas fails the check.
        suspend fun cek(sisa: Double, lunas: Int, saldo: Double) {
            val nota = db().jualDao().selectHeadByNoTrx("J1")!!
            assertEquals(listOf(sisa, sisa, lunas.toDouble(), saldo), listOf(nota.sisa, nota.sisaFaktur, nota.lunas?.toDouble(), db().customerDao().selectByKode("C1")!!.saldo))
        }
        ok(Post, "Piutang/Batch", "[${bayar("P1", 30)},${bayar("P2", 20)}]")
        cek(50.0, 0, 60.0) // saldo = awal 10 + nota 100 - bayar 50
        ok(Post, "Piutang", bayar("P3", 50))
        // P3 pays the last 50: sisa is 0, lunas is 1, and saldo is 10 + 100 - 100 = 10.
        cek(0.0, 1, 10.0)
        ok(Delete, "Piutang/P1")
        // Deleting P1 adds its 30 back: sisa is 30 and saldo is 10 + 30 = 40.
        cek(30.0, 0, 40.0)
        // The paged count is 2 live payments, or 3 with includeVoid.
        assertEquals(listOf("2", "3"), listOf("", "?includeVoid=true").map { ok(Get, "Piutang/Paged$it").json().n("countAll") })
        ok(Post, "Piutang/P1/Undelete")
        // Undelete reapplies P1, returning to sisa 0 and saldo 10.
        cek(0.0, 1, 10.0)
        // Deleting an unknown id is answered with 404.
        assertEquals(HttpStatusCode.NotFound, api(Delete, "Piutang/P9").status)
    }

    @Test
    fun `pembayaran hutang mengurangi sisa nota beli dan saldo supplier, hapus dan pulih menghitung ulang`() = tokoUji {
        // A supplier with no opening balance, and an unpaid purchase of 200 from that supplier.
        db().supplierDao().upsert(SupplierEntity(id = "S1", kode = "S1", nama = "Grosir"))
        db().beliDao().upsertHead(BeliHeadEntity(id = "B1", noTrx = "B1", tanggal = "2024-05-01", supplier = "S1", total = 200.0, sisa = 200.0, sisaFaktur = 200.0))
        fun bayar(id: String, n: Int) = """{"entry":{"id":"$id","noTrx":"$id","tanggal":"2024-05-02","supplier":"S1","beliId":"B1","bayar":$n}}"""
        suspend fun cek(sisa: Double, saldo: Double) =
            assertEquals(listOf(sisa, saldo), listOf(db().beliDao().selectHeadByNoTrx("B1")!!.sisa, db().supplierDao().selectByKode("S1")!!.saldo))
        ok(Post, "Hutang", bayar("H1", 80))
        ok(Post, "Hutang/Batch", "[${bayar("H2", 20)}]")
        // 200 - 80 - 20 = 100, both for the purchase's sisa and for the supplier's saldo.
        cek(100.0, 100.0)
        ok(Delete, "Hutang/H1")
        // Deleting H1 adds its 80 back: 100 + 80 = 180.
        cek(180.0, 180.0)
        assertEquals(listOf("1", "2"), listOf("", "?includeVoid=true").map { ok(Get, "Hutang/Paged$it").json().n("countAll") })
        ok(Post, "Hutang/H1/Undelete")
        cek(100.0, 100.0)
        // Undelete of an unknown id is answered with 404.
        assertEquals(HttpStatusCode.NotFound, api(Post, "Hutang/H9/Undelete").status)
    }

    @Test
    fun `kas masuk, kas keluar dan biaya operasional tersimpan, terhitung, terhapus dan pulih`() = tokoUji {
        // Builds an entry of amount n dated tgl, today by default, whose keterangan is "kas"
        // followed by its id.
        fun kas(id: String, n: Int, tgl: String = hari) =
            """{"entry":{"id":"$id","noTrx":"$id","tanggal":"$tgl","kodeAkun":"1-1001","jumlah":$n,"keterangan":"kas $id","kodeBiaya":"B01"}}"""
        // All three kinds share the same endpoints, but KasKeluar restores through Sentuh where
        // the others use Undelete.
        for ((jenis, pulih) in listOf("KasMasuk" to "Undelete", "KasKeluar" to "Sentuh", "BiayaOperasional" to "Undelete")) {
            ok(Post, jenis, kas("${jenis}1", 100))
            // The third entry is dated far in the past, outside the from=today filter and outside
            // the default Delta age window.
            ok(Post, "$jenis/Batch", "[${kas("${jenis}2", 50)},${kas("${jenis}3", 25, "2000-01-01")}]")
            val semua = ok(Get, "$jenis/Paged").json()
            assertEquals("3", semua.n("countAll"))
            // 100 + 50 + 25 = 175 across the page's result rows.
            assertEquals(175.0, semua.jsonObject["result"]!!.jsonArray.sumOf { it.n("jumlah").toDouble() })
            // from=today together with search "kas" matches only entries 1 and 2.
            assertEquals("2", ok(Get, "$jenis/Paged?from=$hari&search=kas").json().n("countAll"))
            ok(Delete, "$jenis/${jenis}1")
            // Looks up entry 1's isDeleted in the paged list. The assertions show that Paged still
            // lists the deleted row for these kinds, flagged 1.
            val status = suspend { daftar("$jenis/Paged").associate { it.n("id") to it.n("isDeleted") }["${jenis}1"] }
            assertEquals("1", status())
            ok(Post, "$jenis/${jenis}1/$pulih")
            assertEquals("0", status())
            assertEquals(HttpStatusCode.NotFound, api(Delete, "$jenis/tidak-ada").status)
            // BiayaOperasional skips the Count and Delta checks.
            if (jenis == "BiayaOperasional") continue
            // Count answers with plain text.
            assertEquals("2", ok(Get, "$jenis/Count?from=$hari").bodyAsText())
            // Tarikan delta: hanya baris dalam jendela umur, sesudah versi yang diberikan.
            val delta = daftar("$jenis/Delta")
            // The default Delta holds entries 1 and 2 only, because entry 3 is older than the age
            // window.
            assertEquals(listOf("${jenis}1", "${jenis}2"), delta.map { it.n("id") }.sorted())
            // The highest rowVersion seen becomes the cursor for the next pull.
            val versi = delta.maxOf { it.n("rowVersion").toLong() }
            ok(Delete, "$jenis/${jenis}2")
            // Pulling after the cursor yields only entry 2, flagged deleted, so the delete raised
            // that row's version.
            assertEquals(listOf("${jenis}2" to "1"), daftar("$jenis/Delta?lastVersion=$versi").map { it.n("id") to it.n("isDeleted") })
            // A huge maxAgeDays brings entry 3 in, and removing entries 1 and 2 leaves exactly
            // entry 3.
            assertEquals(listOf("${jenis}3"), daftar("$jenis/Delta?maxAgeDays=100000").map { it.n("id") } - setOf("${jenis}1", "${jenis}2"))
        }
        // A wrong token is answered with 401.
        assertEquals(HttpStatusCode.Unauthorized, kirim(Get, "/$EMAIL_UJI/api/KasMasuk/Delta", token = "salah").status)
    }

    @Test
    fun `bagan akun, saldo akun dan jurnal tersinkron, jurnal auto sehari dibatalkan`() = tokoUji {
        // The batch reply counts the accepted rows in diterima.
        val akun = ok(Post, "Akun/Batch", """[{"kodeAkun":"1-9001","headerId":1,"nama":"Kas Uji"},{"kodeAkun":"1-9002","headerId":1,"nama":"Bank Uji"}]""")
        assertEquals("2", akun.json().n("diterima"))
        // Kiriman yang lebih tua dari baris server dilewati (server sudah memegang yang lebih baru).
        val tua = ok(Post, "Akun", """{"kodeAkun":"1-9001","nama":"Kas lama","rowVersion":1}""").json()
        // A row with an older rowVersion is rejected: none is accepted and the rejected row
        // carries the reason VERSI_LEBIH_TUA.
        assertEquals(listOf("0", "VERSI_LEBIH_TUA"), listOf(tua.n("diterima"), tua.jsonObject["ditolak"]!!.jsonArray.single().n("sebab")))
        ok(Delete, "Akun/1-9002")
        // Name and isDeleted are concatenated so one map checks both: 1-9001 keeps its name and is
        // live, while 1-9002 is still listed but flagged deleted.
        assertEquals(mapOf("1-9001" to "Kas Uji0", "1-9002" to "Bank Uji1"),
            daftar("Akun/Delta").filter { it.n("kodeAkun").startsWith("1-900") }.associate { it.n("kodeAkun") to it.n("nama") + it.n("isDeleted") })
        // Three lookup tables keyed by numeric id share the same batch, single-post, delete and
        // Delta behaviour. Ids above 900 keep the test's rows apart from others.
        for (t in listOf("AkunCategory", "AkunGroup", "AkunHeader")) {
            ok(Post, "$t/Batch", """[{"id":901,"nama":"$t A"},{"id":902,"nama":"$t B"}]""")
            ok(Post, t, """{"id":903,"nama":"$t C"}""")
            ok(Delete, "$t/902")
            assertEquals(mapOf("901" to "0", "902" to "1", "903" to "0"),
                daftar("$t/Delta").filter { it.n("id").toInt() > 900 }.associate { it.n("id") to it.n("isDeleted") }, t)
        }
        ok(Post, "ConnectedAccount", """{"id":"CA1","functionCode":"KAS","kodeAkun":"1-9001"}""")
        // CA1 is sent again in the batch, which replaces its kodeAkun 1-9001 with 1-9003, so rows
        // are upserted by id.
        ok(Post, "ConnectedAccount/Batch", """[{"id":"CA2","functionCode":"BANK","kodeAkun":"1-9002"},{"id":"CA1","functionCode":"KAS","kodeAkun":"1-9003"}]""")
        assertEquals(mapOf("KAS" to "1-9003", "BANK" to "1-9002"),
            daftar("ConnectedAccount/Delta").filter { it.n("id").startsWith("CA") }.associate { it.n("functionCode") to it.n("kodeAkun") })
        // The plain SaldoAkun endpoint takes an array.
        ok(Post, "SaldoAkun", """[{"id":"SA1","kodeAkun":"1-9001","bulan":5,"tahun":2024,"saldo":500},{"id":"SA2","kodeAkun":"1-9002","bulan":5,"tahun":2024,"saldo":-20}]""")
        // Sums the stored rows through Room's reader connection: 500 + (-20) = 480.
        assertEquals(480.0, db().useReaderConnection { c -> c.usePrepared("SELECT SUM(saldo) FROM SaldoAkun WHERE tahun = 2024 AND bulan = 5") { it.step(); it.getDouble(0) } })

        // A balanced journal with 75 debit on 1-9001 and 75 credit on 1-9002. sourceId names
        // today's batch, isAuto marks an automatic journal, and rowVersion defaults to 0.
        fun jurnal(id: String, auto: Int, versi: Long = 0) = """{"head":{"id":"$id","noTrx":"$id","tanggal":"$hari 10:00:00","jenisTrx":"JU","nominal":75,
            "keterangan":"jurnal $id","sourceId":"BATCH_$hari","isAuto":$auto,"rowVersion":$versi},"details":[
            {"id":"${id}d","headId":"$id","idx":1,"kodeAkun":"1-9001","debet":75},{"id":"${id}k","headId":"$id","idx":2,"kodeAkun":"1-9002","kredit":75}]}"""
        // Each of the three journals is answered with diterapkan true.
        for ((id, auto) in listOf("JM1" to 0, "JA1" to 1, "JA2" to 1)) assertEquals("true", ok(Post, "Jurnal", jurnal(id, auto)).json().n("diterapkan"))
        assertEquals("false", ok(Post, "Jurnal", jurnal("JM1", 0, versi = 1)).json().n("diterapkan")) // versi lebih tua tidak ditulis
        assertEquals("3", ok(Get, "Jurnal/Paged").json().n("countAll"))
        // JM1's lines in order: 75 on the debit line and 0 on the credit line.
        assertEquals(listOf(75.0, 0.0), daftar("Jurnal/JM1/Detail").map { it.n("debet").toDouble() })
        // The detail list spans all journals: 3 journals × 2 lines = 6.
        assertEquals(6, daftar("Jurnal/Detail").size)
        val delta = ok(Get, "Jurnal/Delta").json()
        // Delta answers with heads and details in separate arrays.
        assertEquals(listOf(3, 6), listOf("heads", "details").map { delta.jsonObject[it]!!.jsonArray.size })

        // Cancels today's automatic journals, JA1 and JA2, which gives 2. A repeat finds none left
        // and gives 0.
        assertEquals("2", ok(Delete, "Jurnal/Auto/$hari").json().n("dibatalkan"))
        assertEquals("0", ok(Delete, "Jurnal/Auto/$hari").json().n("dibatalkan"))
        // Paged lists only the journals that are still live.
        assertEquals(listOf("JM1"), daftar("Jurnal/Paged").map { it.n("id") })
        // Lines of cancelled journals no longer appear: JA1 has none, and the full detail list
        // keeps only JM1's 2 lines.
        assertEquals(listOf(0, 2), listOf("Jurnal/JA1/Detail", "Jurnal/Detail").map { daftar(it).size })
        // Delta still carries the cancelled heads, flagged isDeleted 1.
        assertEquals(mapOf("JM1" to "0", "JA1" to "1", "JA2" to "1"),
            ok(Get, "Jurnal/Delta").json().jsonObject["heads"]!!.jsonArray.associate { it.n("id") to it.n("isDeleted") })
        // A wrong token is answered with 401.
        assertEquals(HttpStatusCode.Unauthorized, kirim(Get, "/$EMAIL_UJI/api/Jurnal/Delta", token = "salah").status)
    }
}
