/*
 * Drives the fixture tenant through HTTP and direct SQLite access to check five areas: client
 * diagnostic logging, the device action log with its snapshot comparison, the nota discount audit,
 * the one-shot background passes and the request monitor. The private sql helper opens the
 * tenant's keikopos.db file directly, so a test can alter rows without going through the server
 * and then read back what the server wrote. isiToko seeds one purchase and two sales, which the
 * audit and job tests rely on. In the job test the passes run in a fixed order, and the snapshot
 * assertion expects the stock value that the reconciliation pass wrote.
 */
package snr.keikopos.server

import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.io.File
import java.sql.DriverManager
import java.util.UUID
import kotlin.test.Test
import kotlinx.coroutines.delay
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import snr.keikopos.server.monitor.JenisMonitor
import snr.keikopos.server.monitor.MonitorServer
import snr.keikopos.server.monitor.PeristiwaMonitor

/** Jobs 42-46: client logs, action log, nota audit, the background jobs run once, monitoring. */
class LatarJobTest {
    /**
     * Each call opens a new JDBC connection. Any statement that does not begin with the exact
     * prefix SELECT runs as an update and returns an empty list. Otherwise the first column of
     * every row is collected as a string until next() returns false.
     */
    private fun TokoUji.sql(q: String): List<String> =
        DriverManager.getConnection("jdbc:sqlite:" + File(dir, "toko_contoh_id/keikopos.db")).use { c ->
            c.createStatement().use { st ->
                if (!q.startsWith("SELECT")) { st.executeUpdate(q); emptyList() }
                else st.executeQuery(q).use { rs -> generateSequence { if (rs.next()) rs.getString(1) else null }.toList() }
            }
        }

    /**
     * The !! makes a missing key fail the test at this point instead of later.
     */
    private fun JsonObject.n(k: String) = this[k]!!.jsonPrimitive.double

    /** Purchase of 10 B1, then a sale of 3 B1 whose head discount (0) disagrees with its line discount (5000). */
    private suspend fun TokoUji.isiToko() {
        // This purchase gives B1 a stock of 10. The job test later expects 7, which is 10 less the
        // 2 units sold in PJ1 and the 1 unit sold in PJ2.
        assertEquals(HttpStatusCode.OK, api(HttpMethod.Post, "Beli", """{"head":{"id":"PB1","noTrx":"PB1","tanggal":"2024-05-01","supplier":"000","total":100000},""" +
            """"details":[{"id":"PB1-1","noTrx":"PB1","kodeBarang":"B1","qty":10,"harga":10000,"lokasi":"TK"}]}""").status)
        // PJ1 sells 2 units with a line discount of 5000 while its head discount stays 0, which is
        // the one 5000 mismatch the audit finds. PJ2 sells 1 unit without a discount, so its head
        // and line agree.
        for ((no, diskon) in listOf("PJ1" to 5000, "PJ2" to 0)) assertEquals(HttpStatusCode.OK, api(HttpMethod.Post, "Jual",
            """{"head":{"id":"$no","noTrx":"$no","tanggal":"2024-05-01 10:00:00","customer":"000","total":20000,"discount":0,"bayar":20000,"tunai":20000},""" +
                """"details":[{"id":"$no-1","noTrx":"$no","kodeBarang":"B1","qty":${if (diskon > 0) 2 else 1},"harga":12500,"subTotal":20000,"subDiscount":$diskon,"lokasi":"TK"}]}""").status)
    }

    @Test
    fun `client diagnostics lines are appended to the tenant's daily file`() = tokoUji {
        // Three lines are sent. The middle one is not JSON and is dropped, so 2 are counted. The
        // leading spaces on the third line do not stop it being accepted.
        val r = api(HttpMethod.Post, "ClientLog", "{\"lv\":\"E\",\"m\":\"satu\"}\nbukan json\n  {\"lv\":\"W\",\"m\":\"dua\"}")
        assertEquals(2, r.json().jsonObject["diterima"]!!.jsonPrimitive.int)
        api(HttpMethod.Post, "ClientLog", "{\"m\":\"tiga\"}")
        // single() requires exactly one client-*.log file, so both posts in this test must have
        // landed in the same daily file.
        val berkas = File(dir, "toko_contoh_id/diagnostics").listFiles()!!.single { it.name.startsWith("client-") && it.name.endsWith(".log") }
        // Each line's m value is cut out of the raw text, which checks that the lines were
        // appended in the order they were sent.
        assertEquals(listOf("satu", "dua", "tiga"), berkas.readLines().map { it.substringAfter("\"m\":\"").substringBefore('"') })
        // A tenant in the path that is not known is refused with 401.
        assertEquals(HttpStatusCode.Unauthorized, kirim(HttpMethod.Post, "/tak@dikenal.id/api/ClientLog", "{}").status)
    }

    @Test
    fun `action log keeps entries once and reports snapshot differences between devices`() = tokoUji {
        // A random 8-character suffix makes the ids, devices and table name unique, so entries
        // left in the shared log by other runs cannot match this test's filters.
        val u = UUID.randomUUID().toString().take(8)
        val tabel = "Uji$u"
        // Builds one PUSH entry whose potret reports this device's aktif count for the test table.
        fun baris(id: String, dev: String, aktif: Int) =
            """{"id":"$u-$id","perangkat":"$dev-$u","jenis":"PUSH","entity":"Jual","n":2,"waktu":1,"potret":{"$tabel":{"aktif":$aktif,"rv":9}}}"""
        // Four lines: entries from devices A and B with snapshots that disagree (5 against 4), a
        // BUKA entry with no snapshot, and a non-JSON line that is skipped.
        val isi = baris("1", "A", 5) + "\nbukan json\n" + """{"id":"$u-2","perangkat":"A-$u","jenis":"BUKA"}""" + "\n" + baris("3", "B", 4)
        val r = api(HttpMethod.Post, "AksiLog", isi).json().jsonObject
        // The 3 valid lines are counted as both received and sent. The junk line counts for
        // neither.
        assertEquals(listOf(3, 3), listOf(r["diterima"]!!.jsonPrimitive.int, r["dikirim"]!!.jsonPrimitive.int))
        // Sending the same ids a second time adds nothing, so entries are kept once per id.
        assertEquals(0, api(HttpMethod.Post, "AksiLog", isi).json().jsonObject["diterima"]!!.jsonPrimitive.int)
        suspend fun admin(path: String) = kirim(HttpMethod.Get, "/api/admin/$path", token = "admin-uji")
        // Reads the beda flag for this test's table alone from the admin difference report.
        suspend fun beda() = admin("aksi/selisih?email=$EMAIL_UJI").json().jsonObject["tabel"]!!.jsonArray
            .map { it.jsonObject }.single { it["tabel"]!!.jsonPrimitive.content == tabel }["beda"]!!.jsonPrimitive.boolean
        // A reported 5 and B reported 4, so the table is flagged as different.
        assertTrue(beda())
        // The short pause puts entry 4 strictly after the first batch, which is why it is expected
        // first in the listing below.
        delay(5)
        // Device A now reports 4, which matches B.
        api(HttpMethod.Post, "AksiLog", baris("4", "A", 4))
        val aksi = admin("aksi?email=$EMAIL_UJI&device=A-$u").json().jsonObject["baris"]!!.jsonArray.map { it.jsonObject }
        // Only A's entries are listed, and the newest comes first. Entries 1 and 2 were stored
        // together, so they are compared after sorting, because their order relative to each other
        // is not asserted.
        assertEquals(listOf("$u-4", "$u-1", "$u-2"), aksi.map { it["id"]!!.jsonPrimitive.content }.let { it.take(1) + it.drop(1).sorted() })
        assertTrue(aksi.all { it["email"]!!.jsonPrimitive.content == EMAIL_UJI })
        // One snapshot per device is kept for the table. A's earlier value of 5 was replaced by
        // entry 4's value.
        val potret = admin("aksi/potret?email=$EMAIL_UJI").json().jsonObject["baris"]!!.jsonArray.map { it.jsonObject }
            .filter { it["tabel"]!!.jsonPrimitive.content == tabel }.associate { it["device"]!!.jsonPrimitive.content to it.n("aktif") }
        assertEquals(mapOf("A-$u" to 4.0, "B-$u" to 4.0), potret)
        assertFalse(beda())
        // Listing actions without an email is a bad request.
        assertEquals(HttpStatusCode.BadRequest, admin("aksi").status)
    }

    @Test
    fun `nota audit previews, then repairs a head discount that disagrees with its lines`() = tokoUji {
        isiToko()
        // Preview: 2 live notas, and 1 of them has a head/line discount mismatch worth 5000.
        val awal = api(HttpMethod.Get, "Audit/Nota").json().jsonObject
        assertEquals(listOf(2.0, 1.0, 5000.0), listOf(awal.n("notaHidup"), awal.n("selisihDiskon"), awal.n("selisihDiskonRupiah")))
        // A POST without terapkan is a dry run. It reports one nota tidied and an after state, but
        // the mismatch count stays 1 and the row still holds discount 0.
        val coba = api(HttpMethod.Post, "Audit/Nota").json().jsonObject
        assertEquals(1.0, coba.n("notaDiskonDirapikan"))
        assertEquals(1.0, coba["sesudah"]!!.jsonObject.n("selisihDiskon"))
        assertEquals(listOf("0.0"), sql("SELECT discount FROM JualHead WHERE noTrx = 'PJ1'"))
        // With terapkan=1 the head discount is written from the lines, so 0 becomes 5000 and no
        // mismatch is left.
        val terap = api(HttpMethod.Post, "Audit/Nota?terapkan=1").json().jsonObject
        assertEquals(0.0, terap["sesudah"]!!.jsonObject.n("selisihDiskon"))
        assertEquals(listOf("5000.0"), sql("SELECT discount FROM JualHead WHERE noTrx = 'PJ1'"))
        assertFalse(api(HttpMethod.Get, "Audit/Nota").json().jsonObject["perluPerhatian"]!!.jsonPrimitive.boolean)
        assertEquals(HttpStatusCode.Unauthorized, kirim(HttpMethod.Get, "/tak@dikenal.id/api/Audit/Nota").status)
    }

    @Test
    fun `daily audit, reconciliation and book snapshot each run once over a tenant with data`() = tokoUji {
        isiToko()
        // Sets the stock to 99 directly so that the recount and reconciliation have something to
        // change.
        sql("UPDATE Stock SET stok = 99 WHERE kode = 'B1'")
        val registry = RegistryService(dir)
        val logAudit = File(dir, "audit-harian.log")
        // The stock recount runs in preview mode only, so it logs one change but leaves 99 in
        // place.
        satuPutaran(registry, logAudit, hitungUlangStok = true, terapkanStok = false)
        val log = logAudit.readText()
        // The daily audit applies the discount repair itself. The log shows nota=1 rp=5000.0, and
        // the check two lines down finds 5000 stored.
        assertTrue("$EMAIL_UJI [ok] stamp=0 nota=1 rp=5000.0" in log, log)
        assertTrue("[STOK-PRATINJAU] berubah=1" in log && "ringkasan: stamp=0 nota=1 tenant=1" in log, log)
        assertEquals(listOf("5000.0", "99.0"), sql("SELECT discount FROM JualHead WHERE noTrx = 'PJ1'") + sql("SELECT stok FROM Stock WHERE kode = 'B1'"))

        val logRekon = File(dir, "rekonsiliasi.log")
        // Reconciliation puts B1 back from 99 to 7 (10 bought less 3 sold) and writes a line for
        // the tenant to its log.
        satuPutaranRekonsiliasi(registry, logRekon)
        assertEquals("7.0", api(HttpMethod.Get, "Stock/B1").bodyAsText())
        assertTrue("$EMAIL_UJI:" in logRekon.readText())

        // Joins the columns with | so that each checkpoint row can be compared whole as one
        // string.
        val titik = "SELECT tanggalCheckpoint || '|' || kode || '|' || lokasi || '|' || stok || '|' || dibuat FROM StokBukuSnapshot"
        satuPutaranSnapshotBuku(registry)
        val pertama = sql(titik).single()
        // Fields 1 to 3 are kode, lokasi and stok. The checkpoint date and creation time change
        // from run to run, so they are left out.
        assertEquals("B1|TK|7.0", pertama.split('|').subList(1, 4).joinToString("|"))
        satuPutaranSnapshotBuku(registry) // the day's checkpoint exists: not written again
        // Filtering on the first row's checkpoint date still returns only that row, so the second
        // pass added nothing for the same day.
        assertEquals(listOf(pertama), sql("$titik WHERE tanggalCheckpoint = '${pertama.substringBefore('|')}'"))
    }

    @Test
    fun `the monitor records requests and pushes in its ring buffer and tells its listeners`() = tokoUji {
        // A unique device id lets the test pick out its own events from the monitor's shared
        // buffer.
        val dev = "mon-" + UUID.randomUUID().toString().take(8)
        val didengar = mutableListOf<PeristiwaMonitor>()
        // Both the listener's additions and the later read lock the list, because events are
        // delivered from request handling rather than from the test body.
        MonitorServer.pasangPendengar(dev) { synchronized(didengar) { didengar += it } }
        try {
            // Every request carries the device header, so the monitor records this device as the
            // client.
            suspend fun minta(m: HttpMethod, path: String, body: String? = null) = client.request(path) {
                method = m; header("X-Device-Id", dev); header("Authorization", "Bearer $token")
                body?.let { header("Content-Type", "application/json"); setBody(it) }
            }
            assertEquals(HttpStatusCode.OK, minta(HttpMethod.Post, "/$EMAIL_UJI/api/Mekanik", """[{"id":"m1","nama":"Joko"},{"id":"m2","nama":"Tono"}]""").status)
            minta(HttpMethod.Get, "/$EMAIL_UJI/api/Barang/Count")
            assertEquals(HttpStatusCode.Unauthorized, minta(HttpMethod.Get, "/tak@dikenal.id/api/Dashboard").status)
            // An event belongs to this test if the device id appears in its client field or in its
            // detail.
            val milikku = MonitorServer.salinan().filter { dev in it.klien || dev in it.detail }
            val klien = milikku.filter { it.jenis == JenisMonitor.KLIEN }.associate { it.judul to it.statusHttp }
            // Titles mask the tenant segment of the path. The Barang/Count GET leaves no KLIEN
            // entry that matches this device.
            assertEquals(mapOf("POST /<tenant>/api/Mekanik" to 200, "GET /<tenant>/api/Dashboard" to 401), klien)
            assertTrue(milikku.single { it.judul == "GET /<tenant>/api/Dashboard" }.penting)
            // The Mekanik POST also produces exactly one SINKRON push event.
            val push = milikku.single { it.jenis == JenisMonitor.SINKRON }
            assertEquals("Push Mekanik", push.judul)
            assertTrue(push.sukses && "status 200" in push.detail)
            // Every one of this device's events reached the listener, in the same order as in the
            // buffer.
            assertEquals(milikku, synchronized(didengar) { didengar.filter { it in milikku } })
        } finally {
            // Removing the listener in finally means that a failed assertion does not leave it
            // collecting events from later tests.
            MonitorServer.lepasPendengar(dev)
        }
    }
}
