/*
 * Pushes sector rows for restaurant, pharmacy, service, sales orders, payroll, production and
 * assorted ledgers through the tenant API. It reads them back through the sync pull, Delta
 * listings or SQL on the tenant's SQLite file to check which rows were stored, replaced or
 * refused. dorong posts a push and fails with the response body when the status is not the
 * expected one. tarik pulls a table's rows, daftar lists an endpoint's JSON array, and sql reads
 * the first column of each row. Most tests end by checking that an unknown tenant, a missing token
 * or another tenant's token gets 401. The last two tests build sales for the daily recap and
 * dashboard, then download and restore the whole database file.
 */
package snr.keikopos.server

import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.io.File
import java.sql.DriverManager
import java.util.zip.GZIPInputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import snr.keikopos.models.UsersMasterModel

/** Jobs 33-41: sector data pushed by devices and pulled back, daily recap, dashboard, whole-DB swap. */
class SektorJobTest {
    /**
     * The response text goes into the failure message so that a refused push shows the server's
     * reason. The expected status defaults to 200.
     */
    private suspend fun TokoUji.dorong(path: String, body: String, status: HttpStatusCode = HttpStatusCode.OK) =
        api(HttpMethod.Post, path, body).also { assertEquals(status, it.status, "POST $path: ${it.bodyAsText()}") }

    /**
     * Pulls the table through sync/pull and turns each element of rows into an object.
     */
    private suspend fun TokoUji.tarik(tabel: String): List<JsonObject> =
        bo(HttpMethod.Get, "sync/pull?tabel=$tabel").json().jsonObject["rows"]!!.jsonArray.map { it.jsonObject }

    private suspend fun TokoUji.daftar(path: String) = api(HttpMethod.Get, path).json().jsonArray.map { it.jsonObject }

    /**
     * Every query goes through executeQuery on a new connection, so only statements that return a
     * result set fit.
     */
    private fun TokoUji.sql(q: String): List<String> =
        DriverManager.getConnection("jdbc:sqlite:" + File(dir, "toko_contoh_id/keikopos.db")).use { c ->
            c.createStatement().executeQuery(q).use { rs -> generateSequence { if (rs.next()) rs.getString(1) else null }.toList() }
        }

    /**
     * !! makes a missing key fail the test.
     */
    private fun JsonObject.s(k: String) = this[k]!!.jsonPrimitive.content
    private fun JsonObject.d(k: String) = this[k]!!.jsonPrimitive.double

    @Test
    fun `restaurant orders, notes, cart and reservations are stored and pulled`() = tokoUji {
        // OR2 leaves out noMeja and status, so optional fields may be left out.
        dorong("OrderRestoran", """[{"id":"o1","noOrder":"OR1","noMeja":"M1","total":50000},{"id":"o2","noOrder":"OR2","total":20000}]""")
        // Pushing id o1 again replaces that row, so total goes from 50000 to 55000 and status
        // becomes LUNAS, while OR2 is left as it was.
        dorong("OrderRestoran", """[{"id":"o1","noOrder":"OR1","noMeja":"M1","status":"LUNAS","total":55000}]""")
        dorong("OrderItemNote", """[{"id":"n1","noOrder":"OR1","kodeBarang":"B1","catatan":"pedas"},{"id":"n2","noOrder":"OR1","kodeBarang":"B2"}]""")
        dorong("RestoCart", """[{"id":"c1","noOrder":"OR1","kodeBarang":"B1","qty":2,"harga":25000},{"id":"c2","noOrder":"OR2","qty":1}]""")
        dorong("Reservasi", """[{"id":"v1","namaTamu":"Ani","jumlahTamu":4},{"id":"v2","namaTamu":"Budi","jumlahTamu":2}]""")
        val order = tarik("OrderRestoran").associateBy { it.s("noOrder") }
        assertEquals(setOf("OR1", "OR2"), order.keys)
        assertEquals(55000.0, order["OR1"]!!.d("total"))
        assertEquals("LUNAS", order["OR1"]!!.s("status"))
        // n2 was sent without catatan and stays NULL, so only n1's note is found.
        assertEquals(listOf("pedas"), sql("SELECT catatan FROM OrderItemNote WHERE catatan IS NOT NULL"))
        // Neither cart row sent a rowVersion, yet both are stored with a positive one.
        assertEquals(listOf("2"), sql("SELECT COUNT(*) FROM RestoCart WHERE rowVersion > 0"))
        // 4 + 2 guests.
        assertEquals(listOf("6"), sql("SELECT SUM(jumlahTamu) FROM Reservasi"))
        assertEquals(HttpStatusCode.Unauthorized, kirim(HttpMethod.Post, "/tak@dikenal.id/api/OrderRestoran", "[]").status)
    }

    @Test
    fun `pharmacy items, prescriptions and batches are stored, a clashing prescription number is refused`() = tokoUji {
        dorong("BarangFarmasi", """[{"id":"f1","kodeBarang":"OB1","kategoriObat":"KERAS"},{"id":"f2","kodeBarang":"OB2"}]""")
        dorong("ResepHead", """[{"id":"r1","noResep":"R1","namaPasien":"Ani"},{"id":"r2","noResep":"R2"}]""")
        // Details of one resep are told apart by idx. rd1 leaves it out.
        dorong("ResepDetail", """[{"id":"rd1","noResep":"R1","kodeBarang":"OB1","qtyResep":10},{"id":"rd2","noResep":"R1","idx":1,"kodeBarang":"OB2","qtyResep":5}]""")
        dorong("BatchStock", """[{"id":"bs1","kodeBarang":"OB1","noBatch":"X1","stok":30},{"id":"bs2","kodeBarang":"OB1","noBatch":"X2","stok":12}]""")
        dorong("Sipnap", """[{"id":"s1","noTrx":"PJ1","kodeBarang":"OB1","qty":2},{"id":"s2","noTrx":"PJ1","kodeBarang":"OB2","qty":1}]""")
        // r9 reuses the number R1 under a new id. The push is answered 422 with the reason
        // KUNCI_BENTROK, and only r1 and r2 remain.
        val tolak = dorong("ResepHead", """[{"id":"r9","noResep":"R1"}]""", HttpStatusCode.UnprocessableEntity).json().jsonObject
        assertEquals("KUNCI_BENTROK", tolak["ditolak"]!!.jsonArray.single().jsonObject.s("sebab"))
        // Both batches of OB1 are kept as separate rows, keyed by their batch number.
        assertEquals(mapOf("X1" to 30.0, "X2" to 12.0), tarik("BatchStock").associate { it.s("noBatch") to it.d("stok") })
        assertEquals(listOf("r1", "r2"), sql("SELECT id FROM ResepHead ORDER BY id"))
        // 10 + 5.
        assertEquals(listOf("15.0"), sql("SELECT SUM(qtyResep) FROM ResepDetail"))
        assertEquals(listOf("KERAS"), sql("SELECT kategoriObat FROM BarangFarmasi WHERE kategoriObat IS NOT NULL"))
        // Sipnap pushes are stored in the SipnapRecord table.
        assertEquals(listOf("2"), sql("SELECT COUNT(*) FROM SipnapRecord"))
        assertEquals(HttpStatusCode.Unauthorized, kirim(HttpMethod.Post, "/$EMAIL_UJI/api/BarangFarmasi", "[]", token = null).status)
    }

    @Test
    fun `service tickets with items, checklist, mechanics and warranty are stored and pulled`() = tokoUji {
        dorong("DeviceCustomer", """[{"id":"dc1","customerKode":"000","merek":"Acer"}]""")
        dorong("ServiceTicket", """[{"id":"t1","noTicket":"SV1","deviceId":"dc1","totalNominalJasa":50000},{"id":"t2","noTicket":"SV2","status":"SELESAI"}]""")
        dorong("TicketItem", """[{"id":"i1","noTicket":"SV1","namaItem":"LCD","qty":1,"subTotal":700000},{"id":"i2","noTicket":"SV1","urutan":1,"tipeItem":"JASA","subTotal":50000}]""")
        dorong("DiagnostikChecklist", """[{"id":"dk1","noTicket":"SV1","item":"Layar","hasil":"rusak"}]""")
        dorong("Mekanik", """[{"id":"m1","nama":"Joko"},{"id":"m2","nama":"Tono","tarifPerJam":20000}]""")
        dorong("Warranty", """[{"id":"w1","serviceNoTrx":"SV1","lamaGaransi":30}]""")
        // SV1 was sent without a status and is stored as DITERIMA. SV2 keeps the SELESAI it was
        // sent with.
        assertEquals(mapOf("SV1" to "DITERIMA", "SV2" to "SELESAI"), tarik("ServiceTicket").associate { it.s("noTicket") to it.s("status") })
        // 700000 + 50000.
        assertEquals(750000.0, tarik("TicketItem").sumOf { it.d("subTotal") })
        assertEquals(listOf("Joko", "Tono"), sql("SELECT nama FROM Mekanik ORDER BY nama"))
        assertEquals(listOf("30"), sql("SELECT lamaGaransi FROM Warranty"))
        assertEquals(listOf("rusak"), sql("SELECT hasil FROM DiagnostikChecklist"))
        // A token made for another email is refused on this tenant's path.
        val lain = createAuthToken(UsersMasterModel(email = "lain@contoh.id"))
        assertEquals(HttpStatusCode.Unauthorized, kirim(HttpMethod.Post, "/$EMAIL_UJI/api/ServiceTicket", "[]", token = lain).status)
    }

    @Test
    fun `sales orders with their lines are stored and pulled`() = tokoUji {
        // These handlers keep the device's rowVersion and stamp only updatedAt; the pull reads rowVersion > 0.
        dorong("JualOrderHead", """[{"id":"so1","noOrder":"SO1","rowVersion":5,"customer":"000","total":90000},{"id":"so2","noOrder":"SO2","rowVersion":6,"total":10000,"status":"KONFIRMASI"}]""")
        // Both lines belong to SO1 and are told apart by idx.
        dorong("JualOrderDetail", """[{"id":"sd1","noOrder":"SO1","rowVersion":5,"kodeBarang":"B1","qty":3,"harga":20000},{"id":"sd2","noOrder":"SO1","rowVersion":5,"idx":1,"kodeBarang":"B2","qty":1,"harga":30000}]""")
        val kepala = tarik("JualOrderHead").associateBy { it.s("noOrder") }
        // SO1 was sent without a status and is stored as OPEN.
        assertEquals(listOf("OPEN", "KONFIRMASI"), listOf(kepala["SO1"]!!.s("status"), kepala["SO2"]!!.s("status")))
        assertTrue(kepala.values.all { it["updatedAt"]!!.jsonPrimitive.long > 0 })
        // 3 × 20000 + 1 × 30000 = 90000.
        assertEquals(90000.0, tarik("JualOrderDetail").sumOf { it.d("qty") * it.d("harga") })
        assertEquals(HttpStatusCode.Unauthorized, kirim(HttpMethod.Post, "/$EMAIL_UJI/api/JualOrderDetail", "[]", token = null).status)
    }

    @Test
    fun `payroll employees, salary runs, payments and cash advances are stored and pulled`() = tokoUji {
        dorong("Karyawan", """[{"id":"k1","nama":"Ani","gajiPokok":3000000},{"id":"k2","nama":"Budi","gajiPokok":2500000}]""")
        dorong("GajiHead", """[{"id":"g1","noTrx":"GJ1","periode":"2024-05","totalNeto":5500000}]""")
        dorong("GajiDetail", """[{"id":"gd1","noTrx":"GJ1","karyawanId":"k1","gajiPokok":3000000},{"id":"gd2","noTrx":"GJ1","idx":1,"karyawanId":"k2","gajiPokok":2500000}]""")
        dorong("GajiBayar", """[{"id":"gb1","noTrx":"GJ1","karyawanId":"k1","jumlah":3000000},{"id":"gb2","noTrx":"GJ1","karyawanId":"k2","jumlah":2000000}]""")
        // Cash advances are pushed to KasBon but pulled from the KasBonKaryawan table.
        dorong("KasBon", """[{"id":"kb1","karyawanId":"k2","jumlah":500000}]""")
        assertEquals(setOf("Ani", "Budi"), tarik("Karyawan").map { it.s("nama") }.toSet())
        assertEquals("2024-05", tarik("GajiHead").single().s("periode"))
        assertEquals(5500000.0, tarik("GajiDetail").sumOf { it.d("gajiPokok") })
        assertEquals(listOf("k2"), tarik("KasBonKaryawan").map { it.s("karyawanId") })
        // 3000000 + 2000000.
        assertEquals(listOf("5000000.0"), sql("SELECT SUM(jumlah) FROM GajiBayar"))
        assertEquals(HttpStatusCode.Unauthorized, kirim(HttpMethod.Post, "/tak@dikenal.id/api/Karyawan", "[]").status)
    }

    @Test
    fun `production bills of materials, partners, payments and material use sync by version`() = tokoUji {
        // These pushes send one object rather than an array.
        dorong("BillOfMaterials", """{"id":"bm1","produkJadi":"P1","kodeBahan":"B1","qty":2}""")
        dorong("BillOfMaterials", """{"id":"bm2","produkJadi":"P1","kodeBahan":"B2","qty":0.5}""")
        // bm9 has the same produkJadi and kodeBahan as bm1. The push still returns 200 but lists
        // bm9 under ditolak as an older version, and B1 keeps qty 2 in the listing.
        val tua = dorong("BillOfMaterials", """{"id":"bm9","produkJadi":"P1","kodeBahan":"B1","qty":7}""").json().jsonObject
        assertEquals("VERSI_LEBIH_TUA", tua["ditolak"]!!.jsonArray.single().jsonObject.s("sebab"))
        assertEquals(mapOf("B1" to 2.0, "B2" to 0.5), daftar("BillOfMaterials").associate { it.s("kodeBahan") to it.d("qty") })
        dorong("Rekanan", """[{"id":"rk1","nama":"Konveksi A"},{"id":"rk2","nama":"Sablon B"}]""")
        // A Delta call with no lastVersion returns every row.
        assertEquals(setOf("Konveksi A", "Sablon B"), daftar("Rekanan/Delta").map { it.s("nama") }.toSet())
        dorong("ProductionMaterialUse", """[{"id":"mu1","noSpk":"SPK1","kodeBahan":"B1","qty":4},{"id":"mu2","noSpk":"SPK1","kodeBahan":"B2","qty":1}]""")
        // 4 + 1.
        assertEquals(5.0, daftar("ProductionMaterialUse/Delta").sumOf { it.d("qty") })
        dorong("ProductionPayment", """{"id":"pp1","noSpk":"SPK1","jumlah":100000}""")
        // pp1's rowVersion serves as the cursor. The Delta call from that version returns only
        // pp2, so rows at the given version itself are not returned.
        val versi = daftar("ProductionPayment/Delta").single()["rowVersion"]!!.jsonPrimitive.long
        dorong("ProductionPayment", """{"id":"pp2","noSpk":"SPK1","jumlah":50000,"jenis":"PELUNASAN"}""")
        assertEquals(listOf("pp2"), daftar("ProductionPayment/Delta?lastVersion=$versi").map { it.s("id") })
        assertEquals(HttpStatusCode.Unauthorized, kirim(HttpMethod.Get, "/$EMAIL_UJI/api/Rekanan/Delta", token = null).status)
    }

    @Test
    fun `misc ledgers are stored, an expedition named twice is refused`() = tokoUji {
        dorong("Expedisi", """[{"id":"e1","nama":"JNE"},{"id":"e2","nama":"TIKI"}]""")
        // A second expedition with the same nama is not an error status: the push gets 200 with
        // diterima 0, and only e1 and e2 are stored.
        val tolak = dorong("Expedisi", """[{"id":"e3","nama":"JNE"}]""").json().jsonObject
        assertEquals(0, tolak["diterima"]!!.jsonPrimitive.content.toInt())
        dorong("HutangExpedisi", """[{"id":"he1","expedisiId":"e1","jumlah":40000},{"id":"he2","expedisiId":"e2","jumlah":10000}]""")
        // um2 leaves out sisa.
        dorong("UangMukaSupplier", """[{"id":"um1","supplier":"000","jumlah":200000,"sisa":200000},{"id":"um2","supplier":"000","jumlah":50000}]""")
        dorong("BilyetGiro", """[{"id":"bg1","noBG":"G1","nominal":300000,"arah":"MASUK"},{"id":"bg2","noBG":"G2","nominal":100000,"arah":"KELUAR"}]""")
        dorong("StockSnapshot", """[{"id":"ss1","tanggal":"2024-05-01","kodeBarang":"B1","stok":5},{"id":"ss2","tanggal":"2024-05-01","kodeBarang":"B2","stok":8}]""")
        dorong("CustomReport", """[{"id":"cr1","nama":"Omzet","definisi":"{}"}]""")
        dorong("CustomReportSpec", """[{"id":"cs1","reportId":"cr1","definisi":"{}"}]""")
        // l2 is sent without qty.
        dorong("LabelQueue", """[{"id":"l1","kodeBarang":"B1","qty":3},{"id":"l2","kodeBarang":"B2"}]""")
        // The Mopul pushes are single objects and use the snake-case field tr_id.
        dorong("MopulPrepaid", """{"id":"mp1","tr_id":"T1","tujuan":"0812","status":"SUKSES"}""")
        dorong("MopulPostpaid", """{"id":"mq1","tr_id":"T2","nominal":150000}""")
        assertEquals(listOf("e1", "e2"), sql("SELECT id FROM Expedisi ORDER BY id"))
        // 40000 + 10000.
        assertEquals(50000.0, tarik("HutangExpedisi").sumOf { it.d("jumlah") })
        // 200000 + 50000.
        assertEquals(250000.0, tarik("UangMukaSupplier").sumOf { it.d("jumlah") })
        assertEquals(setOf("G1", "G2"), tarik("BilyetGiro").map { it.s("noBG") }.toSet())
        // 5 + 8.
        assertEquals(13.0, tarik("StockSnapshot").sumOf { it.d("stok") })
        assertEquals(listOf("Omzet"), tarik("CustomReport").map { it.s("nama") })
        assertEquals(listOf("1"), sql("SELECT COUNT(*) FROM CustomReportSpec"))
        // l2 is stored with qty 1 even though it had none, so the sum is 3 + 1 = 4.
        assertEquals(listOf("4"), sql("SELECT SUM(qty) FROM LabelQueue"))
        assertEquals(listOf("SUKSES", "150000.0"), sql("SELECT status FROM MopulPrepaid") + sql("SELECT nominal FROM MopulPostpaid"))
    }

    /**
     * Posts one sale with a single B1 line priced at the total and hpp 10000. bayar is the sum of
     * tunai and nonTunai.
     */
    private suspend fun TokoUji.jual(no: String, total: Int, tunai: Int, nonTunai: Int = 0) = dorong("Jual",
        """{"head":{"id":"$no","noTrx":"$no","tanggal":"2024-05-01 10:00:00","customer":"000","total":$total,"totalBayar":$total,""" +
            """"bayar":${tunai + nonTunai},"tunai":$tunai,"nonTunai":$nonTunai,"userId":"admin"},"details":[{"id":"$no-1","noTrx":"$no",""" +
            """"kodeBarang":"B1","qty":1,"harga":$total,"hpp":10000,"subTotal":$total,"lokasi":"TK"}]}""")

    @Test
    fun `daily recap per user and dashboard follow the day's sales`() = tokoUji {
        jual("PJ1", 45000, 45000)
        jual("PJ2", 20000, 0, 20000)
        // PJ1 paid in cash (45000) and PJ2 paid non-cash (20000) make a total of 65000 for the
        // user's day.
        val rekap = daftar("R_Sales_DailyUser?date=2024-05-01&calculate=true").single()
        assertEquals(listOf(65000.0, 45000.0, 20000.0), listOf(rekap.d("totalJual"), rekap.d("jualTunai"), rekap.d("jualNonTunai")))
        // Stores admin's modal and setoran for the day. The id joins the day and the user id.
        dorong("R_Sales_DailyUser", """{"id":"20240501admin","tanggal":"2024-05-01","userId":"admin","modal":100000,"setoran":140000}""")
        val hitung = daftar("R_Sales_DailyUser?date=2024-05-01&calculate=true").single()
        // saldoTunai = modal 100000 + cash sales 45000 = 145000. selisih = setoran 140000 − 145000
        // = −5000. The sales total does not change.
        assertEquals(listOf(145000.0, -5000.0, 65000.0), listOf(hitung.d("saldoTunai"), hitung.d("selisih"), hitung.d("totalJual")))
        assertEquals(listOf("20240501admin"), daftar("R_Sales_DailyUser/Delta").map { it.s("id") })
        val dasbor = api(HttpMethod.Get, "Dashboard").json().jsonObject
        // hpp is 10000 per sale, so 2 sales give 20000, and laba kotor is 65000 − 20000 = 45000.
        assertEquals(listOf(65000.0, 2.0, 20000.0, 45000.0),
            listOf(dasbor.d("totalSales"), dasbor.d("salesCount"), dasbor.d("totalHpp"), dasbor.d("labaKotor")))
        assertEquals(HttpStatusCode.Unauthorized, kirim(HttpMethod.Get, "/$EMAIL_UJI/api/R_Sales_DailyUser/Delta", token = null).status)
    }

    @Test
    fun `the tenant database is downloaded and put back in place of the current one`() = tokoUji {
        dorong("Karyawan", """[{"id":"k1","nama":"Ani"},{"id":"k2","nama":"Budi"}]""")
        // With gz=1 the database comes back gzipped, and a header names the tenant's email.
        val unduh = api(HttpMethod.Get, "database?gz=1")
        assertEquals(EMAIL_UJI, unduh.headers["X-Keiko-Db-Email"])
        val berkas = GZIPInputStream(unduh.bodyAsBytes().inputStream()).readBytes()
        // The first 15 bytes form the SQLite file header, so the download is a whole database
        // file.
        assertEquals("SQLite format 3", String(berkas, 0, 15))
        // k3 is added after the download so the restore can be seen removing it.
        dorong("Karyawan", """[{"id":"k3","nama":"Cici"}]""")
        suspend fun unggah(isi: ByteArray, konfirmasi: String?) = client.request("/$EMAIL_UJI/api/database/upload") {
            method = HttpMethod.Post
            header(HttpHeaders.Authorization, "Bearer $token")
            konfirmasi?.let { header("X-Keiko-Konfirmasi", it) }
            setBody(isi)
        }
        // An upload without the confirmation header is refused, and so are 200 bytes that are not
        // a database even when confirmed. Neither upload changes the data, which still has 3 rows.
        assertEquals(HttpStatusCode.BadRequest, unggah(berkas, null).status)
        assertEquals(HttpStatusCode.BadRequest, unggah(ByteArray(200) { 7 }, EMAIL_UJI).status)
        assertEquals(3, tarik("Karyawan").size)
        // The confirmed upload brings back the state at download, with only k1 and k2, and the
        // replaced file is kept as a keikopos.db.bak- copy.
        assertEquals(HttpStatusCode.OK, unggah(berkas, EMAIL_UJI).status)
        assertEquals(setOf("Ani", "Budi"), tarik("Karyawan").map { it.s("nama") }.toSet())
        assertTrue(File(dir, "toko_contoh_id").list()!!.any { it.startsWith("keikopos.db.bak-") })
    }
}
