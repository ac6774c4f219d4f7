/*
 * Exercises the device sync API end to end: each test runs inside tokoUji, sends JSON through api,
 * kirim or the local push helper, then reads rows back and asserts on status codes and parsed
 * fields. The private helpers at the top turn responses into row lists and string fields so the
 * assertions stay short. Tests cover Isyarat signalling over a websocket, the change feed and push
 * trail, delta pulls by rowVersion and age, item and small master sync, catalogue paging, and
 * balances the server derives itself. A push carries BARU as its rowVersion where it must replace
 * a stored row, and a low version where a stale copy must be refused.
 */
package snr.keikopos.server

import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** Jobs 17-23: the device sync API under /{email}/api. */
class SyncJobTest {
    /**
     * Reads field k as its raw primitive text, so numbers compare as strings such as "55000.0"; a
     * missing key throws through !! and fails the test.
     */
    private operator fun JsonElement.get(k: String): String = jsonObject[k]!!.jsonPrimitive.content
    /**
     * Casts the element to an array, so a body that is not a JSON array fails the test at this
     * point.
     */
    private val JsonElement.rows: List<JsonElement> get() = jsonArray
    /**
     * GETs the path and returns the top-level array of the body.
     */
    private suspend fun TokoUji.rows(path: String) = api(Get, path).json().rows
    /**
     * POSTs the body and asserts the expected status, 200 by default, with the path and response
     * text in the failure message; it returns the response so callers can read the ditolak
     * details.
     */
    private suspend fun TokoUji.push(path: String, body: String, status: HttpStatusCode = HttpStatusCode.OK) =
        api(Post, path, body).also { assertEquals(status, it.status, "$path: ${it.bodyAsText()}") }

    /**
     * Every push that must overwrite an existing row uses this; pushes with low versions are
     * expected to be ignored or refused as VERSI_LEBIH_TUA.
     */
    private val BARU = Long.MAX_VALUE / 2 // a version newer than any stored row
    /**
     * Items b1/A1 and b2/A2, shared by several tests; one batch push of them is expected to signal
     * four entities and to feed the Barang and Stock channels.
     */
    private val duaBarang = """[{"id":"b1","kode":"A1","nama":"Kopi Bubuk","harga":5000},{"id":"b2","kode":"A2","nama":"Teh Celup","harga":3000}]"""

    @Test
    fun isyaratSignalsPushesOfOtherDevices() = tokoUji {
        // A second client with the WebSockets plugin opens the Isyarat channel while the plain
        // client keeps sending HTTP pushes.
        val ws = app.createClient { install(WebSockets) }
        // Like push, but it adds X-Device-Id so the server knows which device made the change; it
        // asserts 200.
        suspend fun pushDari(device: String, path: String, body: String) = client.request("/$EMAIL_UJI/api/$path") {
            method = Post; header(HttpHeaders.Authorization, "Bearer $token"); header("X-Device-Id", device)
            contentType(ContentType.Application.Json); setBody(body)
        }.also { assertEquals(HttpStatusCode.OK, it.status) }
        // Listens as device D1, so D1's own pushes must not come back on this channel.
        ws.webSocket("/$EMAIL_UJI/api/Isyarat?device=D1", request = { header(HttpHeaders.Authorization, "Bearer $token") }) {
            // The PING/PONG round trip shows the channel is live before any push, so later
            // receives see only change signals.
            send(Frame.Text("PING"))
            // Bounds every receive below so that a missing signal fails the test instead of
            // hanging it.
            withTimeout(5000) {
                assertEquals("PONG", (incoming.receive() as Frame.Text).readText())
                pushDari("D1", "Jenis", """{"id":"j1","kode":"J1","nama":"Minuman"}""") // own push: not signalled back
                pushDari("D2", "Lokasi", """{"id":"l2","kode":"GD","nama":"Gudang"}""")
                // Had D1's own Jenis push been signalled, that frame would arrive first and this
                // assertion would fail.
                assertEquals("""{"entity":"Lokasi","deviceId":"D2"}""", (incoming.receive() as Frame.Text).readText())
                // Sent without X-Device-Id; one Barang batch is expected to fan out into four
                // signals in a fixed order.
                push("Barang/Batch", duaBarang)
                // Takes exactly the next four frames and parses each one as JSON.
                val siaran = List(4) { Json.parseToJsonElement((incoming.receive() as Frame.Text).readText()) }
                assertEquals(listOf("Barang", "Stock", "BarangMultiPrice", "BarangVarian"), siaran.map { it["entity"] })
                // The push without a device header is reported with a blank deviceId.
                assertEquals("", siaran[0]["deviceId"])
            }
        }
        // No token: the channel is closed as a policy violation.
        ws.webSocket("/$EMAIL_UJI/api/Isyarat?device=D3") {
            // The session is expected to close with code 1008; !! fails the test if it ends
            // without a close reason.
            assertEquals(1008, withTimeout(5000) { closeReason.await() }!!.code.toInt())
        }
    }

    @Test
    fun changeFeedPushTrailAndOversell() = tokoUji {
        // Records the feed head before pushing, so the feed read below holds only this test's
        // changes.
        val awal = api(Get, "Changes").json().jsonObject["seqMaks"]!!.jsonPrimitive.long
        push("Barang/Batch", duaBarang)
        val feed = api(Get, "Changes?since=$awal").json()
        val seqMaks = feed.jsonObject["seqMaks"]!!.jsonPrimitive.long
        val kanal = feed.jsonObject["kanal"]!!.rows
        // The same batch that signals four entities on the websocket shows up as only two channels
        // in the feed.
        assertEquals(listOf("Barang", "Stock"), kanal.map { it["entity"] })
        // seqMaks reports the highest seq among the returned channels.
        assertEquals(seqMaks, kanal.maxOf { it["seq"].toLong() })
        // A cursor at the head returns an empty channel list.
        assertEquals("[]", api(Get, "Changes?since=$seqMaks").json().jsonObject["kanal"].toString())
        // A cursor beyond the head gets reset true instead of an empty list.
        assertEquals("true", api(Get, "Changes?since=${seqMaks + 100}").json()["reset"])
        // batas=2 limits the trail to two rows, newest first: for example seqMaks 42 gives 42 then
        // 41.
        val jejak = api(Get, "JejakPush?batas=2").json().jsonObject["baris"]!!.rows
        assertEquals(listOf(seqMaks, seqMaks - 1), jejak.map { it["seq"].toLong() })

        val hari = LocalDate.now().toString()
        // No stock was pushed for A1 or A2, so selling 2 and 1 from TK leaves both below zero.
        push("Jual", """{"head":{"id":"h1","noTrx":"J-001","tanggal":"$hari","customer":"000","total":13000},"details":[
            {"id":"d1","noTrx":"J-001","idx":0,"kodeBarang":"A1","qty":2,"harga":5000,"subTotal":10000,"lokasi":"TK"},
            {"id":"d2","noTrx":"J-001","idx":1,"kodeBarang":"A2","qty":1,"harga":3000,"subTotal":3000,"lokasi":"TK"}]}""")
        val oversell = api(Get, "Oversell").json().jsonObject["items"]!!.rows.sortedBy { it["kode"] }
        // Stock falls from 0 to -2 for A1 and to -1 for A2, and both show up as oversold.
        assertEquals(listOf("A1" to -2.0, "A2" to -1.0), oversell.map { it["kode"] to it["stok"].toDouble() })
        assertTrue(oversell.all { it["noTrx"] == "J-001" && it["lokasi"] == "TK" })
        // A sejak one past the newest waktu must return nothing, so entries older than sejak are
        // left out.
        val nanti = oversell.maxOf { it["waktu"].toLong() } + 1
        assertEquals("[]", api(Get, "Oversell?sejak=$nanti").json().jsonObject["items"].toString())
    }

    @Test
    fun deltaPullsByVersionAndAge() = tokoUji {
        push("Akun/Batch", """[{"kodeAkun":"1-901","nama":"Kas Kecil"},{"kodeAkun":"1-902","nama":"Kas Besar"}]""")
        // lastVersion=0 returns every row.
        val semua = rows("Akun/Delta?lastVersion=0")
        assertEquals(listOf("1-901", "1-902"), semua.map { it["kodeAkun"] })
        // The highest rowVersion serves as the cursor; the empty result shows the delta returns
        // only rows with a strictly greater version.
        val versi = semua.maxOf { it["rowVersion"].toLong() }
        assertEquals(0, rows("Akun/Delta?lastVersion=$versi").size)
        // Pauses briefly before the update; the next delta expects the renamed row above versi.
        Thread.sleep(5)
        // The update carries the stored version versi itself and is still applied.
        push("Akun", """{"kodeAkun":"1-901","nama":"Kas Toko","rowVersion":$versi}""")
        assertEquals(listOf("Kas Toko"), rows("Akun/Delta?lastVersion=$versi").map { it["nama"] })

        // One entry dated 100 days back lets maxAgeDays bounds of 30 and 200 fall on either side
        // of it.
        val lama = LocalDate.now().minusDays(100)
        push("KasMasuk/Batch", """[{"entry":{"id":"k1","noTrx":"KM-1","tanggal":"${LocalDate.now()}","jumlah":50000}},
            {"entry":{"id":"k2","noTrx":"KM-2","tanggal":"$lama","jumlah":70000}}]""")
        assertEquals(listOf("KM-1"), rows("KasMasuk/Delta?lastVersion=0&maxAgeDays=30").map { it["noTrx"] })
        assertEquals(setOf("KM-1", "KM-2"), rows("KasMasuk/Delta?lastVersion=0&maxAgeDays=200").map { it["noTrx"] }.toSet())
        // The same delta without a bearer token is answered 401.
        assertEquals(HttpStatusCode.Unauthorized, kirim(Get, "/$EMAIL_UJI/api/Akun/Delta", token = null).status)
    }

    @Test
    fun itemMastersSync() = tokoUji {
        push("Barang", """{"id":"b0","kode":"A0","nama":"Gula","harga":15000}""")
        push("Barang/Batch", duaBarang)
        // A single push and a batch push both persist, giving three items.
        assertEquals(listOf("A0", "A1", "A2"), rows("Barang").map { it["kode"] }.sorted())
        assertEquals("Kopi Bubuk", api(Get, "Barang/A1").json()["nama"])
        // The Model lookup takes a kode and returns the row with its id.
        assertEquals("b2", api(Get, "Barang/Model/A2").json()["id"])
        // Kode A1 is held by live b1: another id is refused with the canonical id.
        val bentrok = push("Barang", """{"id":"x1","kode":"A1","nama":"Kopi","rowVersion":$BARU}""", HttpStatusCode.UnprocessableEntity).json()
        // The 422 body lists the refused row with the id that already owns the kode.
        assertEquals("b1", bentrok.jsonObject["ditolak"]!!.rows.single()["idKanonik"])
        // isDeleted=1 with BARU soft deletes b2: it drops out of the default list but still counts
        // in Semua with termasukTerhapus=1.
        push("Barang/Batch", """[{"id":"b2","kode":"A2","nama":"Teh Celup","isDeleted":1,"rowVersion":$BARU}]""")
        assertEquals(listOf("A0", "A1"), rows("Barang").map { it["kode"] }.sorted())
        assertEquals(3, rows("Barang/Semua?termasukTerhapus=1").size)
        api(Delete, "Barang/b0")
        // After DELETE, A0 is gone even with termasukTerhapus=1, unlike the soft delete of A2.
        assertEquals(listOf("A1", "A2"), rows("Barang/Semua?termasukTerhapus=1").map { it["kode"] }.sorted())

        push("BarangMultiPrice/Batch", """[{"id":"m1","kode":"A1","satuan":"PCS","qty":1,"harga":5000},
            {"id":"m2","kode":"A1","satuan":"DUS","qty":12,"harga":55000,"barcode":"8990001"}]""")
        assertEquals(listOf("DUS", "PCS"), rows("BarangMultiPrice/A1").map { it["satuan"] }.sorted())
        // A barcode lookup finds only the DUS price, and the number comes back as its double text.
        assertEquals("55000.0", rows("BarangMultiPrice/Barcode/8990001").single()["harga"])
        // An array is posted to the plain path, not to /Batch.
        push("BarangVarian", """[{"id":"v1","kodeBarang":"A1","barcode":"V-M","atribut1":"Ukuran","nilai1":"M"},
            {"id":"v2","kodeBarang":"A1","barcode":"V-L","atribut1":"Ukuran","nilai1":"L"}]""")
        assertEquals(listOf("L", "M"), rows("BarangVarian/A1").map { it["nilai1"] }.sorted())
        // an older copy of v1 does not overwrite the newer row
        push("BarangVarian", """[{"id":"v1","kodeBarang":"A1","barcode":"V-M","atribut1":"Ukuran","nilai1":"XL","rowVersion":1}]""")
        assertEquals(listOf("L", "M"), rows("BarangVarian/A1").map { it["nilai1"] }.sorted())
        push("BarangUnit", """[{"id":"u1","kodeBarang":"A1","barcode":"IMEI1","harga":900},{"id":"u2","kodeBarang":"A1","barcode":"IMEI2","harga":950}]""")
        assertEquals(2, rows("BarangUnit/A1").size)
        assertEquals("u2", api(Get, "BarangUnit/Barcode/IMEI2").json()["id"])
        // An unknown barcode is answered 404.
        assertEquals(HttpStatusCode.NotFound, api(Get, "BarangUnit/Barcode/TIDAK-ADA").status)

        push("Jenis", """{"id":"j1","kode":"J1","nama":"Minuman"}""")
        push("Jenis", """{"id":"j2","kode":"J2","nama":"Makanan"}""")
        api(Delete, "Jenis/j1")
        // The list keeps the seeded "0" row; the deleted j1 is left out.
        assertEquals(listOf("0", "J2"), rows("Jenis").map { it["kode"] })
    }

    @Test
    fun catalogueCachedPagesAndCounts() = tokoUji {
        // K1 and K2 match "kopi" under MINUMAN; K3 is the only MAKANAN item.
        push("Barang/Batch", """[{"id":"k1","kode":"K1","nama":"Kopi Susu","tipeProduk":"MINUMAN","supplier":"000"},
            {"id":"k2","kode":"K2","nama":"Kopi Hitam","tipeProduk":"MINUMAN"},{"id":"k3","kode":"K3","nama":"Roti Manis","tipeProduk":"MAKANAN"}]""")
        push("CustomerType", """[{"id":"T1","nama":"Grosir"},{"id":"T2","nama":"Member"}]""")
        push("BarangHargaCustomer", """[{"id":"h1","kodeBarang":"K1","customerTypeId":"T1","harga":9000},
            {"id":"h2","kodeBarang":"K1","customerTypeId":"T2","harga":9500}]""")
        // A price without a customer type is refused.
        val kosong = push("BarangHargaCustomer", """[{"id":"h3","kodeBarang":"K2","customerTypeId":""}]""", HttpStatusCode.UnprocessableEntity)
        assertEquals("KUNCI_KOSONG", kosong.json().jsonObject["ditolak"]!!.rows.single()["sebab"])

        // limit 1 offset 1 returns the second of the two matches, while total still counts both.
        val hal = push("Barang/KatalogHalaman", """{"query":"kopi","tipeProduk":"MINUMAN","limit":1,"offset":1}""").json().jsonObject
        assertEquals("2", hal["total"]!!.jsonPrimitive.content)
        val kode = hal["items"]!!.rows.single()["kode"]
        // With no offset this is the first page; the two pages together must cover K1 and K2 in
        // either order.
        val lain = push("Barang/KatalogHalaman", """{"query":"kopi","tipeProduk":"MINUMAN","limit":1}""").json().jsonObject
        assertEquals(setOf("K1", "K2"), setOf(kode, lain["items"]!!.rows.single()["kode"]))
        // Picks whichever page holds K1, because only K1 has customer prices.
        val k1 = if (kode == "K1") hal else lain
        // Each price is joined to its customer type name.
        assertEquals(setOf("Grosir" to "9000.0", "Member" to "9500.0"),
            k1["hargaPelangganList"]!!.rows.map { it["namaTipe"] to it["harga"] }.toSet())
        // The reserved supplier code "000" is mapped to RESERVED in the page.
        assertEquals("RESERVED", k1["supplierMap"]!!.jsonObject["000"]!!.jsonPrimitive.content)
        // tipeProduk lists every product type, including MAKANAN, which the query filtered out.
        assertEquals(setOf("MAKANAN", "MINUMAN"), hal["tipeProduk"]!!.jsonArray.map { it.jsonPrimitive.content }.toSet())

        // Three items with offset 2 and limit 2 leave one row.
        assertEquals(1, rows("Barang/Paged?limit=2&offset=2").size)
        assertEquals(listOf("K1", "K2"), rows("Barang/Search?query=kopi&limit=10&offset=0").map { it["kode"] }.sorted())
        // Count answers plain text, not JSON.
        assertEquals("2", api(Get, "Barang/Count?query=kopi").bodyAsText())
        assertEquals("3", api(Get, "Barang/TotalCount").bodyAsText())
        val halaman = api(Get, "Barang/Halaman?page=2&pageSize=2").json()
        // page=2 with pageSize=2 over 3 items gives countAll 3 and countPage 2 (3/2 rounded up),
        // and the result holds one row.
        assertEquals(listOf("3", "2"), listOf(halaman["countAll"], halaman["countPage"]))
        assertEquals(1, halaman.jsonObject["result"]!!.jsonArray.size)
        assertEquals(HttpStatusCode.Unauthorized, kirim(Post, "/$EMAIL_UJI/api/Barang/KatalogHalaman", "{}", token = null).status)
        // Without a token no device call reads or writes, whichever handler it reaches
        assertEquals(HttpStatusCode.Unauthorized, kirim(Get, "/$EMAIL_UJI/api/Barang", token = null).status)
        // Every one of these write paths answers 401 without a token.
        for (p in listOf("Stock/Batch", "UangMukaSupplier", "OrderRestoran", "AkunHeader/Batch"))
            assertEquals(HttpStatusCode.Unauthorized, kirim(Post, "/$EMAIL_UJI/api/$p", "[]", token = null).status)
    }

    @Test
    fun customersAndSuppliersReconcileBalances() = tokoUji {
        // The device's saldo is not taken: the server derives it from saldoAwal and the ledger.
        push("Customer/Batch", """[{"id":"c1","kode":"C01","nama":"Budi","saldoAwal":100,"saldo":999,"rowVersion":10},
            {"id":"c2","kode":"C02","nama":"Sari","saldoAwal":250,"saldo":5,"rowVersion":10}]""")
        // Maps kode to saldo text; the lists include the seeded "000" row.
        suspend fun saldo(p: String) = rows(p).associate { it["kode"] to it["saldo"] }
        // With no ledger entries, saldo equals saldoAwal, and the device's 999 and 5 are ignored.
        assertEquals(mapOf("000" to "0.0", "C01" to "100.0", "C02" to "250.0"), saldo("Customer"))
        // Raising saldoAwal to 150 moves the derived saldo to 150.
        push("Customer", """{"id":"c1","kode":"C01","nama":"Budi","saldoAwal":150,"saldo":0,"rowVersion":$BARU}""")
        assertEquals("150.0", saldo("Customer")["C01"])
        assertEquals("150.0", api(Get, "Customer/C01").json()["saldo"])
        // An older copy of a stored customer is refused as stale (not lost: answered 200).
        val basi = push("Customer/Batch", """[{"id":"c2","kode":"C02","nama":"Lama","rowVersion":1}]""")
        assertEquals("VERSI_LEBIH_TUA", basi.json().jsonObject["ditolak"]!!.rows.single()["sebab"])
        // Search by "C0" skips "000" and returns C01, C02 in kode order.
        assertEquals(listOf("C01", "C02"), rows("Customer/Search?query=C0&limit=10&offset=0").map { it["kode"] })
        assertEquals("2", api(Get, "Customer/Count?query=C0").bodyAsText())
        // Paged counts the seeded "000" row too, giving 3.
        assertEquals(3, rows("Customer/Paged?limit=10&offset=0").size)
        // Deleted, then pushed again under a new id: the row revives under its old id.
        api(Delete, "Customer/c2")
        // The deleted c2 is still listed, so the live rows are picked by isDeleted "0".
        assertEquals(listOf("000", "C01"), rows("Customer").filter { it["isDeleted"] == "0" }.map { it["kode"] })
        push("Customer", """{"id":"baru","kode":"C02","nama":"Sari","saldoAwal":250,"rowVersion":$BARU}""")
        // The push under id baru is stored back under the original id c2.
        assertEquals("c2", api(Get, "Customer/C02").json()["id"])

        push("Supplier/Batch", """[{"id":"s1","kode":"S01","nama":"PT Kopi","saldoAwal":400,"saldo":1},
            {"id":"s2","kode":"S02","nama":"CV Teh","saldoAwal":75}]""")
        push("Supplier", """{"id":"s2","kode":"S02","nama":"CV Teh Wangi","saldoAwal":80,"rowVersion":$BARU}""")
        // Only the BARU update's saldoAwal of 80 counts for S02; the device saldo of 1 on S01 is
        // ignored.
        assertEquals(mapOf("000" to "0.0", "S01" to "400.0", "S02" to "80.0"), saldo("Supplier"))
        assertEquals("80.0", api(Get, "Supplier/S02").json()["saldo"])
        assertEquals("CV Teh Wangi", rows("Supplier/Search?query=teh&limit=5&offset=0").single()["nama"])
        assertEquals("2", api(Get, "Supplier/Count?query=S0").bodyAsText())
        api(Delete, "Supplier/s1")
        // Deleting a supplier soft deletes it: the row stays in the table with isDeleted 1.
        assertEquals("1", db().supplierDao().selectById("s1")!!.isDeleted.toString())
        // An unknown customer kode is answered 404.
        assertEquals(HttpStatusCode.NotFound, api(Get, "Customer/TIDAK-ADA").status)
    }

    @Test
    fun smallMastersSync() = tokoUji {
        // kasir2 arrives already deleted, so it shows in the full lists but not in Users/Aktif.
        push("Users/Batch", """[{"id":"u2","userId":"kasir1","userName":"kasir1","password":"k1","level":"Kasir"},
            {"id":"u3","userId":"kasir2","userName":"kasir2","password":"k2","level":"Kasir","isDeleted":1}]""")
        // A blank password keeps the stored one.
        push("Users/Batch", """[{"id":"U1admin","userId":"admin","userName":"admin","password":"","level":"Admin","rowVersion":$BARU}]""")
        // The lowercase path is also served, and the list includes the deleted kasir2.
        assertEquals(listOf("admin", "kasir1", "kasir2"), rows("users").map { it["userId"] })
        // admin keeps its stored password "admin" after the blank one was pushed.
        assertEquals(listOf("admin" to "admin", "kasir1" to "k1"), rows("Users/Aktif").map { it["userId"] to it["password"] })
        assertEquals(3, rows("Users").size)

        push("hakakses", """{"id":"Kasir","level":"Kasir","permissions":"[\"Penjualan\"]"}""")
        // The seeded Admin level sits next to the pushed Kasir.
        assertEquals(listOf("Admin", "Kasir"), rows("hakakses").map { it["level"] }.sorted())
        // Needs BARU to replace the single seeded company row.
        push("perusahaan", """{"id":"U1","naPer":"Toko Uji","alamat":"Jl. Melati 1","ppnVal":11,"rowVersion":$BARU}""")
        assertEquals("Jl. Melati 1", rows("perusahaan").single()["alamat"])

        push("Biaya/Batch", """[{"id":"by1","kode":"6100","nama":"Biaya Listrik"},{"id":"by2","kode":"6200","nama":"Biaya Air Minum"}]""")
        // Filter matches on nama, so "Listrik" finds only 6100.
        assertEquals(listOf("6100"), rows("Biaya/Filter?query=Listrik").map { it["kode"] })
        assertTrue(rows("Biaya").map { it["kode"] }.containsAll(listOf("6100", "6200")))

        push("Lokasi", """{"id":"l2","kode":"GD","nama":"Gudang"}""")
        push("Lokasi", """{"id":"l3","kode":"CB","nama":"Cabang"}""")
        api(Delete, "Lokasi/l3")
        // l3 is deleted; the seeded TK row stays next to GD.
        assertEquals(listOf("GD", "TK"), rows("Lokasi").map { it["kode"] })
        // Kode TK belongs to the live seeded row: another id is refused.
        val bentrok = push("Lokasi", """{"id":"lx","kode":"TK","nama":"Toko 2","rowVersion":$BARU}""", HttpStatusCode.UnprocessableEntity).json()
        // The refusal names KUNCI_BENTROK and the seeded row's id U1TK.
        assertEquals("KUNCI_BENTROK" to "U1TK", bentrok.jsonObject["ditolak"]!!.rows.single().let { it["sebab"] to it["idKanonik"] })

        push("EDC", """{"id":"e8","noAccount":"1111021008","bank":"QRIS"}""")
        api(Delete, "EDC/U11001")
        val bank = rows("EDC").map { it["bank"] }
        // After adding QRIS and deleting U11001, seven EDC rows remain and none is BCA.
        assertEquals(7, bank.size); assertTrue("QRIS" in bank && "BCA" !in bank)

        push("SettingToko", """[{"id":"s1","kode":"struk.footer","nilai":"Terima kasih"},{"id":"s2","kode":"pajak.aktif","nilai":"1"}]""")
        // Read straight from the DAO, the settings come back ordered by kode.
        assertEquals(listOf("pajak.aktif" to "1", "struk.footer" to "Terima kasih"),
            db().settingTokoDao().selectAll().map { it.kode to it.nilai })
        // The lowercase users path also answers 401 without a token.
        assertEquals(HttpStatusCode.Unauthorized, kirim(Get, "/$EMAIL_UJI/api/users", token = null).status)
    }
}
