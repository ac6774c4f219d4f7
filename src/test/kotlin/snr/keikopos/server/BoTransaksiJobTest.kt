/*
 * Exercises the back office transaction routes for sales, purchases, returns, voids and stock
 * documents, each test on its own store. The helpers seed two items, a customer and a supplier,
 * then credit invoices, and they read stock and open balances back through the API. Each assertion
 * can therefore be traced with plain arithmetic from those seeds. Deletes and restores are often
 * sent twice at once through postDuaKali, and the expected figures show each one taking effect
 * once.
 */
package snr.keikopos.server

import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private operator fun JsonElement.get(k: String): String? = jsonObject[k]?.let { if (it is JsonObject || it is JsonArray) it.toString() else it.jsonPrimitive.contentOrNull }
private fun JsonElement.arr(k: String? = null): JsonArray = (if (k == null) this else jsonObject[k]!!).jsonArray
/**
 * Numbers arrive as text through the get helper, so this parses them; a missing field fails.
 */
private fun JsonElement.num(k: String): Double = this[k]!!.toDouble()
/**
 * Unlike the master tests' helper, this takes no token and always puts the test email first in the
 * body.
 */
private suspend fun TokoUji.post(path: String, body: String): HttpResponse = bo(HttpMethod.Post, path, "{\"email\":\"$EMAIL_UJI\",$body}")
/**
 * Returns parsed JSON, so a route expected to fail is called through bo directly to read its
 * status.
 */
private suspend fun TokoUji.get(path: String): JsonElement = bo(HttpMethod.Get, path).json()
/** The same POST twice at once, as a client's retry while the first is still running. */
private suspend fun TokoUji.postDuaKali(path: String, body: String) = coroutineScope { repeat(2) { launch { post(path, body) } } }
/** Item A1 (stock 10, hpp 6000) and B2 (stock 5, hpp 3000), customer C1 and supplier S1. */
private suspend fun TokoUji.dasar() {
    // The selling price is twice the cost, giving A1 12000 and B2 6000.
    for ((k, h, s) in listOf(Triple("A1", 6000, 10), Triple("B2", 3000, 5)))
        assertEquals(HttpStatusCode.OK, post("master/barang/save", """"barang":{"kode":"$k","nama":"Barang $k","hpp":$h,"harga":${h * 2}},"stokAwal":$s""").status)
    post("master/customer/save", """"kode":"C1","nama":"Cici","limitPiutang":1000000""")
    post("master/supplier/save", """"kode":"S1","nama":"Sumber"""")
}
/**
 * Stock is read as the sales item lookup reports it, not from the table.
 */
private suspend fun TokoUji.stok(kode: String): Double = get("penjualan/lookup-barang?kode=$kode").num("stok")
private suspend fun TokoUji.stokAB() = listOf(stok("A1"), stok("B2"))
/** Credit sale J1 to C1 (A1 x3 at 12000, B2 x2 at 6000) and credit purchase P1 from S1 (A1 x5 at 6000, B2 x5 at 3000). */
private suspend fun TokoUji.notaKredit() {
    // J1 totals 3 × 12000 + 2 × 6000 = 48000, and P1 totals 5 × 6000 + 5 × 3000 = 45000; stock
    // ends at A1 10 − 3 + 5 = 12 and B2 5 − 2 + 5 = 8.
    post("penjualan/simpan", """"noTrx":"J1","kodeCustomer":"C1","namaCustomer":"Cici","items":[{"kodeBarang":"A1","qty":3,"harga":12000},{"kodeBarang":"B2","qty":2,"harga":6000}]""")
    post("pembelian/simpan", """"head":{"noTrx":"P1","supplier":"S1"},"details":[{"id":"p1","noTrx":"P1","kodeBarang":"A1","qty":5,"hpp":6000,"subTotal":30000},{"id":"p2","noTrx":"P1","kodeBarang":"B2","qty":5,"hpp":3000,"subTotal":15000}]""")
}
/** Open balance of the customer's (retur-jual) or supplier's (retur-beli) unpaid invoices. */
private suspend fun TokoUji.sisa(r: String) = get(if (r == "retur-jual") "$r/faktur-belum-lunas?customer=C1" else "$r/faktur-belum-lunas?supplier=S1").arr("items").sumOf { it.num("sisa") }

class BoTransaksiJobTest {
    @Test
    fun `sales entry saves a credit sale, pending drafts, sales orders, supervisor and member checks`() = tokoUji {
        dasar()
        val no = get("penjualan/nomor-berikutnya?terminalId=K1")["nomor"]!!
        val items = """"items":[{"kodeBarang":"A1","qty":2,"harga":12000},{"kodeBarang":"B2","qty":1,"harga":6000,"discount":500}]"""
        // Without a customer, cash of 1000 that falls short of the 29500 total is refused, so this
        // credit sale needs the customer.
        assertEquals(HttpStatusCode.BadRequest, post("penjualan/simpan", """"noTrx":"$no",$items,"cashInput":1000""").status)
        // The total is 2 × 12000 + (6000 − 500) = 29500; with 10000 cash, the open balance is
        // 19500, which also becomes the customer's balance.
        val jual = post("penjualan/simpan", """"noTrx":"$no","kodeCustomer":"C1","namaCustomer":"Cici",$items,"cashInput":10000""").json()
        assertEquals(19500.0, jual.num("sisa"), jual.toString())
        // The stored cash is the amount handed over, not the total.
        assertEquals(10000.0, db().jualDao().selectHeadByNoTrx(no)!!.tunai)
        // Stock drops from 10 and 5 by the quantities sold.
        assertEquals(listOf(8.0, 4.0), stokAB())
        assertEquals(2, get("penjualan/detail/$no").arr("details").size)
        assertEquals(29500.0, get("penjualan/riwayat").arr("items").single().num("total"))
        assertEquals(19500.0, get("master/customer?q=C1").arr("items").single().num("saldo"))
        // Saving the first number advances the terminal's sequence.
        assertTrue(get("penjualan/nomor-berikutnya?terminalId=K1")["nomor"]!!.endsWith("0002"))
        // A pending draft stores its items and reports their count; deleting it by number empties
        // the list.
        post("penjualan/pending/simpan", """"kodeCustomer":"C1",$items""")
        val pending = get("penjualan/pending").arr("items").single()
        assertEquals("2", pending["itemCount"])
        post("penjualan/pending/hapus", """"noTrx":"${pending["noTrx"]}"""")
        assertEquals(0, get("penjualan/pending").arr("items").size)
        // Sales orders take their numbers from the same route under the JUAL_ORDER kind.
        val so = get("penjualan/nomor-berikutnya?jenis=JUAL_ORDER")["nomor"]!!
        assertEquals("true", post("penjualan/so/simpan", """"noOrder":"$so","kodeCustomer":"C1",$items""").json()["ok"])
        assertEquals(2, get("penjualan/so/$so").arr("details").size)
        // The supervisor check uses operator credentials and answers 401 on a wrong password.
        assertEquals(HttpStatusCode.OK, post("penjualan/verify-supervisor", """"username":"admin","password":"admin"""").status)
        assertEquals(HttpStatusCode.Unauthorized, post("penjualan/verify-supervisor", """"username":"admin","password":"x"""").status)
        assertTrue(post("penjualan/perpanjang-member", """"kodeCustomer":"C1"""").json()["tglAkhirPoint"]!!.isNotBlank())
        // Abandoning a cart writes a void row of type ABANDON with its reason; the wide period
        // bounds catch that row whatever today is.
        post("penjualan/abandon", """"reason":"batal","total":5000,"totalItem":2""")
        assertEquals("ABANDON" to "batal", db().jualVoidDao().selectByPeriod("2000", "3000").single().let { it.voidType to it.voidReason })
    }

    @Test
    fun `purchase entry books stock and supplier debt, resolves invoices, keeps drafts and suggests orders`() = tokoUji {
        dasar()
        val no = get("pembelian/nomor-berikutnya")["nomor"]!!
        val det = """[{"id":"d1","noTrx":"$no","kodeBarang":"A1","qty":5,"hpp":6000,"subTotal":30000},{"id":"d2","noTrx":"$no","kodeBarang":"B2","qty":10,"hpp":3500,"subTotal":35000}]"""
        // An unknown item code refuses the whole purchase.
        assertEquals(HttpStatusCode.BadRequest, post("pembelian/simpan", """"head":{"noTrx":"$no","supplier":"S1"},"details":[{"kodeBarang":"ZZ","qty":1}]""").status)
        assertEquals(HttpStatusCode.OK, post("pembelian/simpan", """"head":{"noTrx":"$no","supplier":"S1","tunai":10000},"details":$det""").status)
        // A1 reaches 10 + 5 and B2 reaches 5 + 10, both 15.
        assertEquals(listOf(15.0, 15.0), listOf(stok("A1"), stok("B2")))
        // A total of 30000 + 35000 = 65000, less 10000 cash, leaves 55000 owed, matching the
        // supplier balance.
        assertEquals(55000.0, get("pembelian/riwayat").arr("items").single().num("sisa"))
        assertEquals(2, get("pembelian/detail/$no").arr("details").size)
        assertEquals(55000.0, get("master/supplier?q=S1").arr("items").single().num("saldo"))
        // Invoice lines resolve by barcode, or by name when no barcode is given, even with extra
        // text after the item name.
        val faktur = post("pembelian/resolve-faktur", """"items":[{"barcode":"A1","nama":"x","qty":1},{"nama":"Barang B2 (dus)","qty":2}]""").json().arr("items")
        assertEquals(listOf("A1", "B2"), faktur.map { it["kodeBarang"] }, faktur.toString())
        // Purchase drafts are held per user and deleted by user id.
        post("pembelian/temp/simpan", """"userId":"admin","noTrx":"$no","headJson":"{}","detailsJson":"[]"""")
        assertEquals(listOf(no), get("pembelian/temp").arr("items").map { it["noTrx"] })
        post("pembelian/temp/hapus", """"userId":"admin"""")
        assertEquals(0, get("pembelian/temp").arr("items").size)
        val ex = post("pembelian/expedisi/simpan", """"nama":"JNE"""").json()["id"]
        // Saving a courier name that already exists returns the same id instead of a new row.
        assertEquals(ex, post("pembelian/expedisi/simpan", """"nama":"JNE"""").json()["id"])
        // A cash sale of 20 B2 paid in full needs no customer and drives B2 to 15 − 20 = −5.
        post("penjualan/simpan", """"noTrx":"K1X","items":[{"kodeBarang":"B2","qty":20,"harga":7000}],"cashInput":140000""")
        assertTrue(get("purchase-order/init").arr("suppliers").any { it["kode"] == "S1" })
        // Over the whole range, B2's expected suggestion of 25 equals the 20 sold plus the 5
        // missing, while A1, with nothing sold, gets 0.
        val po = get("purchase-order/stok?dari=2000-01-01&sampai=2999-12-31&supplier=S1").arr("rows").associate { it["kode"] to it.num("order") }
        assertEquals(mapOf<String?, Double>("B2" to 25.0, "A1" to 0.0), po)
        // Without dates and a supplier, the stock suggestion is a 400.
        assertEquals(HttpStatusCode.BadRequest, bo(HttpMethod.Get, "purchase-order/stok").status)
    }

    @Test
    fun `returns of sales and purchases cut the invoices and stock, list, delete and restore`() = tokoUji {
        dasar(); notaKredit()
        assertEquals(listOf(12.0, 8.0), stokAB())
        // Template for two lines: the A1 quantity and price, then the B2 price, with B2 always at
        // quantity 1.
        val barang = """[{"kodeBarang":"A1","qty":%s,"harga":%s},{"kodeBarang":"B2","qty":1,"harga":%s}]"""
        // A Potong Nota return that names no invoice to cut is refused.
        assertEquals(HttpStatusCode.BadRequest, post("retur-jual/simpan", """"noTrx":"RJ1","customer":"C1","metodeBayar":"Potong Nota","items":${barang.format(1, 1, 1)}""").status)
        // RJ1 returns 12000 + 6000 = 18000 against J1 and adds one of each; RB1 returns 2 × 6000 +
        // 3000 = 15000 against P1 and removes 2 and 1. Stock so ends at 12 + 1 − 2 = 11 and 8 + 1
        // − 1 = 8.
        assertEquals(HttpStatusCode.OK, post("retur-jual/simpan", """"noTrx":"RJ1","customer":"C1","metodeBayar":"Potong Nota","noFakturPotong":"J1","items":${barang.format(1, 12000, 6000)}""").status)
        assertEquals(HttpStatusCode.OK, post("retur-beli/simpan", """"noTrx":"RB1","supplier":"S1","metodeBayar":"Potong Nota","noFakturPotong":"P1","items":${barang.format(2, 6000, 3000)}""").status)
        assertEquals(listOf(11.0, 8.0), stokAB())
        // Each case pairs the route with the return's value, the invoice's opening balance and the
        // stock expected once that return alone is deleted. Without RJ1, the units it took back
        // leave again, giving 10 and 7; without RB1, the units it sent back come back, giving 13
        // and 9.
        for ((t, stokTanpa) in listOf(Triple("retur-jual", 18000.0, 48000.0) to listOf(10.0, 7.0), Triple("retur-beli", 15000.0, 45000.0) to listOf(13.0, 9.0))) {
            val (r, nilai, sisaAwal) = t
            val no = if (r == "retur-jual") "RJ1" else "RB1"
            assertEquals(nilai, get(r).arr("items").single().num("nilai"), r)
            assertEquals(2, get("$r/$no").arr("rincian").size)
            // The invoice's open balance falls by the return's value, for example 48000 − 18000 =
            // 30000.
            assertEquals(sisaAwal - nilai, sisa(r), r)
            // Delete and restore are each sent twice at once, yet stock and balances must match a
            // single application.
            postDuaKali("$r/hapus", """"noTrx":"$no"""")
            assertEquals(stokTanpa, stokAB(), r)
            assertEquals(sisaAwal, sisa(r), r)
            postDuaKali("$r/undelete/$no", "\"x\":0")
            assertEquals(listOf(11.0, 8.0), stokAB(), r)
            assertEquals(sisaAwal - nilai, sisa(r), r)
        }
        // After the restore, the customer owes 48000 − 18000 = 30000.
        assertEquals(30000.0, get("master/customer?q=C1").arr("items").single().num("saldo"))
    }

    @Test
    fun `void and restore of a sale and a purchase move stock and the open receivable and payable lists`() = tokoUji {
        dasar(); notaKredit()
        // Open receivables and payables, as pairs of invoice number and balance.
        suspend fun terbuka() = listOf("piutang", "hutang").map { l -> get("void/$l").arr("items").map { it["noTrx"] to it.num("sisa") } }
        assertEquals(listOf(listOf("J1" to 48000.0), listOf("P1" to 45000.0)), terbuka())
        // Voiding an unknown sale is a 404.
        assertEquals(HttpStatusCode.NotFound, post("void/penjualan/J9", "\"reason\":\"x\"").status)
        // Voiding J1 returns its 3 and 2 units and clears the customer balance; voiding P1 then
        // removes 5 of each, leaving 10 and 5 and no open invoices.
        post("void/penjualan/J1", "\"reason\":\"salah input\"")
        assertEquals(listOf(15.0, 10.0), stokAB())
        assertEquals(0.0, get("master/customer?q=C1").arr("items").single().num("saldo"))
        post("void/pembelian/P1", "\"reason\":\"batal\"")
        assertEquals(listOf(10.0, 5.0), stokAB())
        assertEquals(listOf(emptyList<Pair<String?, Double>>(), emptyList()), terbuka())
        assertEquals("salah input", db().jualVoidDao().selectByPeriod("2000", "3000").single().voidReason)
        // Restoring both reapplies their stock and reopens the invoices at their full balance.
        post("void/penjualan/undelete/J1", "\"x\":0")
        post("void/pembelian/undelete/P1", "\"x\":0")
        assertEquals(listOf(12.0, 8.0), stokAB())
        assertEquals(listOf(listOf("J1" to 48000.0), listOf("P1" to 45000.0)), terbuka())
        assertEquals(45000.0, get("master/supplier?q=S1").arr("items").single().num("saldo"))
    }

    @Test
    fun `stock documents correct, move and split stock, and are deleted and restored`() = tokoUji {
        dasar()
        // Reads stock rows per location from the database, where a missing row counts as 0; this
        // shadows the file-level stok helper.
        suspend fun stok(lok: String) = listOf("A1", "B2").map { db().stockDao().selectByKodeDanLokasi(it, lok)?.stok ?: 0.0 }
        // Counts of 7 and 9 set stock at TK, down from 10 for A1 and up from 5 for B2.
        for ((k, n) in listOf("A1" to 7, "B2" to 9)) post("opname/save", """"kodeBarang":"$k","stokFisik":$n""")
        assertEquals(listOf(7.0, 9.0), stok("TK"))
        // A second count for A1 is not applied but answered with a confirmation request, so the
        // difference stays at 7 − 10 = −3.
        assertEquals("true", post("opname/save", """"kodeBarang":"A1","stokFisik":6""").json()["butuhKonfirmasi"])
        assertEquals(HttpStatusCode.NotFound, post("opname/save", """"kodeBarang":"A1","lokasi":"GD","stokFisik":1""").status)
        val op = get("opname").arr("items").first { it["kodeBarang"] == "A1" }
        assertEquals(-3.0, op.num("selisih"))
        // Deleting the A1 count restores 10 and leaves B2 alone; restoring the count puts 7 back.
        post("opname/hapus", """"noTrx":"${op["id"]}"""")
        assertEquals(listOf(10.0, 9.0), stok("TK"))
        post("opname/undelete/${op["id"]}", "\"x\":0")
        assertEquals(listOf(7.0, 9.0), stok("TK"))
        // A transfer to its own source location is refused.
        assertEquals(HttpStatusCode.BadRequest, post("transfer-stock/simpan", """"lokasiAsal":"TK","lokasiTujuan":"TK","items":[{"kodeBarang":"A1","qtyInput":1}]""").status)
        // Moving 2 A1 and 4 B2 to GD leaves TK at 5 and 5 and GD at 2 and 4; deleting puts
        // everything back at TK and empties GD.
        val tr = post("transfer-stock/simpan", """"lokasiAsal":"TK","lokasiTujuan":"GD","items":[{"kodeBarang":"A1","qtyInput":2},{"kodeBarang":"B2","qtyInput":4}]""").json()["noTrx"]
        assertEquals(listOf(5.0, 5.0, 2.0, 4.0), stok("TK") + stok("GD"))
        assertEquals(2, get("transfer-stock/detail/$tr").arr("details").size)
        post("transfer-stock/hapus", """"noTrx":"$tr"""")
        assertEquals(listOf(7.0, 9.0, 0.0, 0.0), stok("TK") + stok("GD"))
        post("transfer-stock/undelete/$tr", "\"x\":0")
        // After the restore, the history holds the one transfer, and B2 at TK is 9 − 4 = 5 again.
        assertEquals(listOf(1, 5.0), listOf(get("transfer-stock/riwayat").arr("items").size, stok("TK")[1]))
        // Splitting 1 A1 into 2 B2 at TK gives A1 5 − 1 = 4 and B2 5 + 2 = 7; the detail holds
        // both the source line and the result line.
        val pc = post("pecah-stock/simpan", """"lokasi":"TK","kodeSumber":"A1","qtySumber":1,"items":[{"kode":"B2","qty":2,"hargaMaster":3000}]""").json()["noTrx"]
        assertEquals(listOf(4.0, 7.0), stok("TK"))
        assertEquals(2, get("pecah-stock/detail/$pc").arr("details").size)
        post("pecah-stock/hapus", """"noTrx":"$pc"""")
        assertEquals(listOf(5.0, 5.0), stok("TK"))
        // A restore sent twice at once must split only once.
        postDuaKali("pecah-stock/undelete/$pc", "\"x\":0")
        assertEquals(listOf(4.0, 7.0), stok("TK"))
    }
}
