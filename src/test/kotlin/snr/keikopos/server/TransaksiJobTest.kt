/*
 * Drives one test tenant's device API through sales, purchase, return and stock-tool pushes, and
 * checks stock, balances and history after each step. Every test runs inside tokoUji and seeds
 * stock rows with stokAwal. Document bodies are built with dok, and results are read both from
 * responses and straight from the tenant database through db(). Steps inside a test depend on
 * their order: each stock assertion starts from the amounts that the earlier steps left, so
 * inserting or removing a step shifts every expected number after it.
 */
package snr.keikopos.server

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.PiutangEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.entities.SupplierEntity

/** Stock rows of [kode] at TK with opening stock = stock = n (hpp 100). */
private suspend fun TokoUji.stokAwal(vararg kode: Pair<String, Double>) = kode.forEach { (k, n) ->
    db().stockDao().upsert(StockEntity(id = k + "TK", kode = k, lokasi = "TK", hpp = 100.0, awal = n, stok = n, stokVal = n * 100))
}

/**
 * Null when no TK row exists for the code, so an assertion against a number then fails rather than
 * throwing here.
 */
private suspend fun TokoUji.stok(kode: String) = db().stockDao().selectByKodeDanLokasi(kode, "TK")?.stok

/** A document push body: head fields [head], one line a (kode, qty) at TK with [baris] fields added. */
private fun dok(no: String, head: String, vararg b: Pair<String, Double>, baris: String = "") =
    """{"head":{"id":"ID-$no","noTrx":"$no",$head},"details":""" + b.mapIndexed { i, (k, q) ->
        """{"id":"$no-$i","noTrx":"$no","idx":$i,"kodeBarang":"$k","qty":$q,"lokasi":"TK"$baris}"""
    }.joinToString(",", "[", "]") + "}"

/**
 * Fails when the body is not a JSON array.
 */
private suspend fun HttpResponse.list() = json().jsonArray
/**
 * Returns the primitive's text, so numbers come back as strings such as "7.0"; a missing key
 * throws.
 */
private fun JsonElement.s(k: String) = jsonObject[k]!!.jsonPrimitive.content
private fun JsonElement.d(k: String) = jsonObject[k]!!.jsonPrimitive.double
private fun JsonElement.n(k: String) = jsonObject[k]!!.jsonPrimitive.int

/**
 * The tests share no state: each builds a fresh data folder and tenant through tokoUji.
 */
class TransaksiJobTest {
    private val ok = HttpStatusCode.OK

    /**
     * The expected stock is traced from A=10 and B=1: J1 sells 3 A and 2 B, giving A=7 and B=-1,
     * and the negative B is reported as oversell.
     */
    @Test
    fun `sales push moves stock, records oversell, settles sisa and customer balance, void, restore and history`() = tokoUji {
        stokAwal("A" to 10.0, "B" to 1.0)
        db().customerDao().upsert(CustomerEntity(id = "C1", kode = "C1", nama = "Budi"))
        fun jual(no: String, tgl: String, sisa: Double, vararg b: Pair<String, Double>) =
            dok(no, """"tanggal":"$tgl","customer":"C1","total":500,"sisaFaktur":$sisa""", *b)

        // The head id becomes "ID-J1" through dok; void and ByIds address the head by that id,
        // while Restore and JualDetail use the number J1.
        assertEquals(ok, api(Post, "Jual", jual("J1", "2024-05-01", 50.0, "A" to 3.0, "B" to 2.0)).status)
        assertEquals(7.0, stok("A"))
        assertEquals(-1.0, stok("B"))
        val ov = api(Get, "Oversell").json().jsonObject["items"]!!.jsonArray.single()
        assertEquals(listOf("B", "J1"), listOf(ov.s("kode"), ov.s("noTrx")))

        // a payment of 20 on J1 is on the server; the device re-pushes J1 still owing 50
        db().piutangDao().upsert(PiutangEntity(id = "P1", noTrx = "P1", tanggal = "2024-05-02", customer = "C1", jualId = "J1", bayar = 20.0))
        // J1 is pushed again unchanged, so A only loses J2's 1 and J3's 2 (7-3=4), and B stays at
        // -1; a re-push replaces the document instead of moving stock a second time.
        val batch = listOf(jual("J2", "2024-05-02", 30.0, "A" to 1.0), jual("J3", "2024-05-03", 0.0, "A" to 2.0),
            jual("J1", "2024-05-01", 50.0, "A" to 3.0, "B" to 2.0))
        assertEquals(ok, api(Post, "Jual/Batch", batch.joinToString(",", "[", "]")).status)
        assertEquals(4.0, stok("A"))
        assertEquals(-1.0, stok("B"))
        assertEquals("4.0", api(Get, "Stock/A").bodyAsText())
        // The duplicate "ID-J1" yields one row. J1's sisaFaktur is 30 because the 20 already paid
        // on the server is taken off the 50 the device sent.
        val j1 = api(Post, "Jual/ByIds", """["ID-J1","ID-J1","ID-J3"]""").list()
        assertEquals(listOf("J1" to 30.0, "J3" to 0.0), j1.map { it.s("noTrx") to it.d("sisaFaktur") }.sortedBy { it.first })
        // owing 50 + 30 on J1 and J2, 20 paid
        assertEquals(60.0, db().customerDao().selectByKode("C1")!!.saldo)

        // void by head id, then restore by number
        assertEquals(ok, api(Delete, "Jual/ID-J1").status)
        // Voiding J1 puts its 3 A and 2 B back: 4+3=7 and -1+2=1.
        assertEquals(listOf(7.0, 1.0), listOf(stok("A"), stok("B")))
        assertEquals(0, api(Get, "JualDetail?NoTrx=J1").list().size)
        // Voided notas are left out unless includeVoid=true. With pageSize=2, countPage holds 2 of
        // the 3 matches.
        assertEquals(2, api(Get, "Jual/Paged?search=J").json().n("countAll"))
        assertEquals(3, api(Get, "Jual/Paged?search=J&includeVoid=true&pageSize=2").json().let { assertEquals(2, it.n("countPage")); it.n("countAll") })
        assertEquals(ok, api(Post, "Jual/J1/Restore").status)
        assertEquals(listOf(4.0, -1.0), listOf(stok("A"), stok("B")))

        // the void log
        val void = """{"id":"V1","voidType":"NOTA","noTrx":"J9","tanggal":"2024-05-03 10:00","total":75,"totalItem":2,"voidReason":"salah"}"""
        assertEquals(ok, api(Post, "JualVoid", void).status)
        // The period filter matches the log's "2024-05-03 10:00" against the bare date 2024-05-03.
        val log = db().jualVoidDao().selectByPeriod("2024-05-03", "2024-05-03").single()
        assertEquals(listOf("J9", "salah"), listOf(log.noTrx, log.voidReason))

        // history
        assertEquals(3, api(Get, "Jual").list().size)
        assertEquals(setOf("ID-J1", "ID-J2", "ID-J3"), api(Get, "Jual/Ids").list().map { it.jsonPrimitive.content }.toSet())
        // From and To are both inclusive. The result is sorted first, so the test does not depend
        // on response order.
        assertEquals(listOf("J2", "J3"), api(Get, "Jual/Periode?From=2024-05-02&To=2024-05-03").list().map { it.s("noTrx") }.sorted())
        // A missing To parameter is refused.
        assertEquals(HttpStatusCode.BadRequest, api(Get, "Jual/Periode?From=2024-05-02").status)
        assertEquals(listOf("A", "B"), api(Get, "JualDetail?NoTrx=J1").list().map { it.s("kodeBarang") })
        val rinci = api(Post, "JualDetail/ByNoTrx", """["J1","J2"]""").json().jsonObject
        assertEquals(listOf(2, 1), listOf(rinci["J1"]!!.jsonArray.size, rinci["J2"]!!.jsonArray.size))

        // J1 edited without B: restoring the live nota does not bring the removed line back
        assertEquals(ok, api(Post, "Jual", jual("J1", "2024-05-01", 50.0, "A" to 3.0)).status)
        // Pushing J1 with A only has already returned its removed 2 B (-1+2=1). Restoring a nota
        // that is not void then changes nothing.
        assertEquals(ok, api(Post, "Jual/J1/Restore").status)
        assertEquals(listOf(4.0, 1.0), listOf(stok("A"), stok("B")))
        // voided and restored after that edit, J1 comes back without the removed line
        assertEquals(ok, api(Delete, "Jual/ID-J1").status)
        assertEquals(ok, api(Post, "Jual/J1/Restore").status)
        assertEquals(listOf(4.0, 1.0), listOf(stok("A"), stok("B")))
        assertEquals(listOf("A"), api(Get, "JualDetail?NoTrx=J1").list().map { it.s("kodeBarang") })
    }

    /**
     * A starts at 10 with hpp 100. B1 adds 10 at 200, so the average is (10*100+10*200)/20=150,
     * lastHpp is 200 and the supplier owes the sisa of 200.
     */
    @Test
    fun `purchase push adds stock at average cost and supplier debt, void takes it out, history`() = tokoUji {
        stokAwal("A" to 10.0)
        db().supplierDao().upsert(SupplierEntity(id = "S1", kode = "S1", nama = "Grosir"))
        // The line hpp is added to every detail line. dropLast(1) removes the closing brace so
        // that extra fields land in the outer object before the body is closed again.
        fun beli(no: String, tgl: String, sisa: Double, hpp: Double, vararg b: Pair<String, Double>, extra: String = "") =
            dok(no, """"tanggal":"$tgl","supplier":"S1","total":900,"sisaFaktur":$sisa""", *b, baris = ""","hpp":$hpp""")
                .dropLast(1) + extra + "}"

        assertEquals(ok, api(Post, "Beli", beli("B1", "2024-06-01", 200.0, 200.0, "A" to 10.0, "C" to 5.0)).status)
        db().stockDao().selectByKodeDanLokasi("A", "TK")!!.let { assertEquals(listOf(20.0, 150.0, 200.0), listOf(it.stok, it.hpp, it.lastHpp)) }
        assertEquals(5.0, stok("C"))
        assertEquals(200.0, db().supplierDao().selectByKode("S1")!!.saldo)
        val barangC = ""","barangUpdates":[{"id":"C","kode":"C","nama":"Cangkul","hpp":50}]"""
        // B3 also carries barangUpdates, which creates item C as "Cangkul" alongside the stock
        // change.
        val batch = listOf(beli("B2", "2024-06-02", 100.0, 150.0, "A" to 5.0), beli("B3", "2024-06-03", 0.0, 50.0, "C" to 5.0, extra = barangC))
        assertEquals(ok, api(Post, "Beli/Batch", batch.joinToString(",", "[", "]")).status)
        assertEquals(listOf(25.0, 10.0), listOf(stok("A"), stok("C")))
        assertEquals("Cangkul", db().barangDao().selectByKode("C")?.nama)

        // Voiding B1 takes its 10 A and 5 C back out: 25-10=15 and 10-5=5.
        assertEquals(ok, api(Delete, "Beli/ID-B1").status)
        assertEquals(listOf(15.0, 5.0), listOf(stok("A"), stok("C")))
        assertEquals("15.0", api(Get, "Stock/A").bodyAsText())
        assertEquals(2, api(Get, "Beli/Paged").json().n("countAll"))
        assertEquals(0, api(Get, "BeliDetail?NoTrx=B1").list().size)
        // restore brings the head and its lines back, and their stock
        assertEquals(ok, api(Post, "Beli/B1/Restore").status)
        assertEquals(3, api(Get, "Beli/Paged?search=B").json().n("countAll"))
        assertEquals(2, api(Get, "BeliDetail?NoTrx=B1").list().size)
        assertEquals(listOf(25.0, 10.0), listOf(stok("A"), stok("C")))

        assertEquals(3, api(Get, "Beli").list().size)
        assertEquals(3, api(Get, "Beli/Ids").list().size)
        // The unknown id "X" is skipped instead of failing the request, while a JSON object in
        // place of an array is refused.
        assertEquals(listOf("B2"), api(Post, "Beli/ByIds", """["ID-B2","X"]""").list().map { it.s("noTrx") })
        assertEquals(HttpStatusCode.BadRequest, api(Post, "Beli/ByIds", """{"id":"ID-B2"}""").status)
        // This is compared as an unsorted list, so it also pins ascending order by date.
        assertEquals(listOf("B2", "B3"), api(Get, "Beli/Periode?From=2024-06-02&To=2024-06-03").list().map { it.s("noTrx") })
        assertEquals(listOf(150.0), api(Get, "BeliDetail?NoTrx=B2").list().map { it.d("hpp") })
        assertEquals(setOf("B2", "B3"), api(Post, "BeliDetail/ByNoTrx", """["B2","B3"]""").json().jsonObject.keys)

        // B1 edited without C: restoring the live nota does not bring the removed line back
        assertEquals(ok, api(Post, "Beli", beli("B1", "2024-06-01", 200.0, 200.0, "A" to 10.0)).status)
        // Re-pushing B1 without C has already removed C's 5 (10-5=5), so the restore of the live
        // nota leaves both amounts as they are.
        assertEquals(ok, api(Post, "Beli/B1/Restore").status)
        assertEquals(listOf(25.0, 5.0), listOf(stok("A"), stok("C")))
        // voided and restored after that edit, B1 comes back without the removed line
        assertEquals(ok, api(Delete, "Beli/ID-B1").status)
        assertEquals(ok, api(Post, "Beli/B1/Restore").status)
        assertEquals(listOf(25.0, 5.0), listOf(stok("A"), stok("C")))
        assertEquals(listOf("A"), api(Get, "BeliDetail?NoTrx=B1").list().map { it.s("kodeBarang") })
    }

    /**
     * A sales return adds stock and a purchase return removes it. Both are voided and restored by
     * number (RJ1, RB1), not by the "ID-" head id.
     */
    @Test
    fun `sales and purchase returns move stock both ways, void and restore them, history lists them`() = tokoUji {
        stokAwal("A" to 10.0, "B" to 0.0)
        val rj = dok("RJ1", """"tanggal":"2024-07-01","customer":"C1","nominal":300""", "A" to 2.0, "B" to 1.0)
        assertEquals(ok, api(Post, "ReturJual", rj).status)
        assertEquals(ok, api(Post, "ReturJual/Batch", "[" + dok("RJ2", """"tanggal":"2024-07-02"""", "A" to 1.0) + "]").status)
        // RJ1 brings in 2 A and 1 B, and RJ2 brings in 1 A: 10+2+1=13 and B=1.
        assertEquals(listOf(13.0, 1.0), listOf(stok("A"), stok("B")))
        assertEquals(ok, api(Delete, "ReturJual/RJ1").status)
        assertEquals(listOf(11.0, 0.0), listOf(stok("A"), stok("B")))
        assertEquals(1, api(Get, "ReturJual/Paged").json().n("countAll"))
        assertEquals(ok, api(Post, "ReturJual/RJ1/Restore").status)
        assertEquals(listOf(13.0, 1.0), listOf(stok("A"), stok("B")))
        // The newer RJ2 is listed before RJ1.
        assertEquals(listOf("RJ2", "RJ1"), api(Get, "ReturJual/Paged").json().jsonObject["result"]!!.jsonArray.map { it.s("noTrx") })
        assertEquals(listOf(2.0, 1.0), api(Get, "ReturJual/RJ1/Detail").list().map { it.d("qty") })
        assertEquals(setOf("RJ1", "RJ2"), api(Post, "ReturJual/Detail/ByNoTrx", """["RJ1","RJ2"]""").json().jsonObject.keys)

        val rb = dok("RB1", """"tanggal":"2024-07-03","supplier":"S1","total":400""", "A" to 4.0, "B" to 1.0)
        assertEquals(ok, api(Post, "ReturBeli", rb).status)
        assertEquals(ok, api(Post, "ReturBeli/Batch", "[" + dok("RB2", """"tanggal":"2024-07-04"""", "A" to 1.0) + "]").status)
        // RB1 takes out 4 A and 1 B, and RB2 takes out 1 A: 13-4-1=8 and B=0.
        assertEquals(listOf(8.0, 0.0), listOf(stok("A"), stok("B")))
        assertEquals(ok, api(Delete, "ReturBeli/RB1").status)
        assertEquals(listOf(12.0, 1.0), listOf(stok("A"), stok("B")))
        assertEquals(2, api(Get, "ReturBeli/Paged?includeVoid=true").json().n("countAll"))
        assertEquals(1, api(Get, "ReturBeli/Paged").json().n("countAll"))
        assertEquals(ok, api(Post, "ReturBeli/RB1/Restore").status)
        assertEquals(listOf(8.0, 0.0), listOf(stok("A"), stok("B")))
        assertEquals("8.0", api(Get, "Stock/A").bodyAsText())
        assertEquals(listOf("A", "B"), api(Get, "ReturBeli/RB1/Detail").list().map { it.s("kodeBarang") })
        assertEquals(1, api(Post, "ReturBeli/Detail/ByNoTrx", """["RB2"]""").json().jsonObject["RB2"]!!.jsonArray.size)
        // The token belongs to EMAIL_UJI, so a path naming another tenant is refused.
        assertEquals(HttpStatusCode.Unauthorized, kirim(Get, "/nobody@contoh.id/api/ReturBeli/Paged").status)
    }

    /**
     * J1 sells 3 A, so the document stock of A is 10-3=7 whatever count is pushed.
     */
    @Test
    fun `stock push sets counted stock, tools and recount bring it back to the documents, LAN host refuses pushes`() = tokoUji {
        stokAwal("A" to 10.0, "B" to 0.0)
        listOf("A", "B").forEach { db().barangDao().upsert(BarangEntity(id = it, kode = it, nama = "Barang $it")) }
        api(Post, "Jual", dok("J1", """"tanggal":"2024-05-01"""", "A" to 3.0))
        // One minute ahead, so this row version is newer than any version already stored and the
        // pushes below are applied.
        val baru = System.currentTimeMillis() + 60_000
        suspend fun push(path: String, body: String) = api(Post, path, body).json().jsonObject["status"]!!.jsonPrimitive.boolean

        assertEquals(HttpStatusCode.Unauthorized, kirim(Post, "/$EMAIL_UJI/api/Stock", """{"kode":"A","stok":50}""", token = "salah").status)
        assertTrue(push("Stock", """{"id":"ATK","kode":"A","lokasi_id":"TK","stok":50,"rowVersion":$baru}"""))
        // an older row version is not applied; in a batch a row without code fails alone
        assertEquals(false, push("Stock", """{"kode":"A","stok":1,"rowVersion":1}"""))
        // The batch reports false because of the blank code, yet B's row is still stored, as the
        // next line shows.
        assertEquals(false, push("Stock/Batch", """[{"kode":"B","stok":4,"rowVersion":$baru},{"kode":" ","stok":9}]"""))
        assertEquals(listOf(50.0, 4.0), listOf(stok("A"), stok("B")))
        // Stock/A answers with the stock derived from documents (7), not the pushed count (50).
        assertEquals("7.0", api(Get, "Stock/A").bodyAsText())

        val scan = api(Post, "StockTools/Scan", """{"kodeBarang":["A"]}""").list().single()
        assertEquals(listOf(50.0, 7.0), listOf(scan.d("stokTercatat"), scan.d("stokDokumen")))
        assertTrue(scan.jsonObject["issues"]!!.jsonArray.single().jsonPrimitive.content.startsWith("SELISIH_DOKUMEN TK"))
        val pratinjau = api(Get, "Stock/HitungUlang").json()
        // Both A (50 against 7) and B (4 against 0) differ, so 2 rows would change; without
        // terapkan nothing is written.
        assertEquals(listOf("false", "2"), listOf(pratinjau.s("terapkan"), pratinjau.s("berubah")))
        assertEquals(50.0, stok("A"))

        api(Post, "StockTools/Repair", """{"kodeBarang":["A"]}""").list().single().let {
            assertEquals(listOf("REPAIRED", "7.0"), listOf(it.s("action"), it.s("stokSesudah")))
        }
        assertEquals("RECALCULATED", api(Post, "StockTools/Recalculate", """{"kodeBarang":["B"]}""").list().single().s("action"))
        assertEquals(listOf(7.0, 0.0), listOf(stok("A"), stok("B")))

        // After the count of 20 is pushed, only A differs from its documents, so applying the
        // recount changes exactly one row.
        assertTrue(push("Stock", """{"kode":"A","stok":20,"rowVersion":$baru}"""))
        assertEquals("1", api(Get, "Stock/HitungUlang?terapkan=true").json().s("berubah"))
        assertEquals(7.0, stok("A"))
        assertTrue(push("Stock", """{"kode":"B","stok":2,"rowVersion":$baru}"""))
        // A already matches its documents, so it needs no action; B's pushed 2 is repaired back to
        // 0.
        val semua = api(Post, "StockTools/RepairAll").list().associate { it.s("kodeBarang") to it.s("action") }
        assertEquals(mapOf("A" to "NO_ACTION", "B" to "REPAIRED"), semua)
        assertTrue(api(Get, "StockTools/ScanAll").list().all { it.jsonObject["issues"]!!.jsonArray.isEmpty() })

        // batches hold 3 of the 7 at TK: the 4 over go to the batch that expires last
        db().batchStockDao().upsert(BatchStockEntity(id = "X1", kodeBarang = "A", noBatch = "X1", tglExpired = "2025-01-01", stok = 2.0))
        // The two batches hold 2+1=3, which leaves 7-3=4 unassigned. X2 expires last, so it rises
        // from 1 to 5 while X1 keeps 2.
        db().batchStockDao().upsert(BatchStockEntity(id = "X2", kodeBarang = "A", noBatch = "X2", tglExpired = "2026-01-01", stok = 1.0))
        assertEquals("ADJUSTED", api(Post, "StockTools/AdjustToGlobal", """{"kodeBarang":["A"]}""").list().single().s("action"))
        assertEquals(listOf(2.0, 5.0), db().batchStockDao().selectByKodeList(listOf("A")).sortedBy { it.id }.map { it.stok })
        // One row for each stock row of the tenant, A and B.
        assertEquals("2", api(Post, "Stock/SnapshotBuku").json().s("baris"))

        // While this tenant is set as the LAN host, pushes are refused and A keeps its 7.
        RegistryService.hostTenantEmail = EMAIL_UJI
        RegistryService.hostTenantDb = db()
        try {
            assertEquals(false, push("Stock", """{"kode":"A","stok":99,"rowVersion":$baru}"""))
            assertEquals(false, push("Stock/Batch", """[{"kode":"A","stok":99,"rowVersion":$baru}]"""))
            assertEquals(7.0, stok("A"))
        } finally {
            RegistryService.hostTenantEmail = null
            RegistryService.hostTenantDb = null
        }
    }
}
