/*
 * Runs the back office's report, tool, PPOB, print relay and sync endpoints end to end through
 * TokoUji, checking their figures against notes that the test itself enters. Most tests seed data
 * through the same endpoints (or through isiNotaBo2) and then read it back through reports. The
 * PPOB test and the snapshot test also start a Netty server on a free port and always stop it in
 * finally. The print test drives the relay over a WebSocket client made from app. The snapshot
 * test opens the downloaded database file with JDBC.
 */
package snr.keikopos.server

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.File
import java.sql.DriverManager
import java.time.LocalDate
import java.util.zip.GZIPInputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ppobstandin.KeadaanPpob
import ppobstandin.modulPpobStandin

/**
 * Same helpers as in BoKeuanganJobTest: a GET, or a POST when a body is given, answered as a
 * JsonObject, plus readers for doubles, strings and object arrays.
 */
private suspend fun TokoUji.boJ(path: String, body: String? = null): JsonObject =
    bo(if (body == null) HttpMethod.Get else HttpMethod.Post, path, body).json().jsonObject
private suspend fun TokoUji.boStatus(path: String, body: String) = bo(HttpMethod.Post, path, body).status
private val JsonElement?.d get() = this!!.jsonPrimitive.content.toDouble()
private val JsonElement?.s get() = this!!.jsonPrimitive.content
private fun JsonObject.l(k: String) = this[k]!!.jsonArray.map { it.jsonObject }

class BoLaporanJobTest {
    /**
     * Today's date, so every note lies inside the period that reports are asked for.
     */
    private val t = LocalDate.now().toString()
    private val e = EMAIL_UJI

    @Test
    fun `sales, purchase, stock and receivable reports and the transaction browser follow the notes entered`() = tokoUji {
        // Continues from the seeded purchase PB1 and sale PJ1; the piutang payment leaves 25000
        // open on PJ1.
        isiNotaBo2(t)
        boJ("keuangan/piutang/simpan", """{"customer":"C1","noFaktur":"PJ1","bayar":15000,"tunai":15000}""")
        val q = "dari=$t&sampai=$t"
        val r = boJ("laporan/penjualan?$q")["ringkasan"]!!.jsonObject
        // One nota worth 50000. HPP is 2 × 10000 + 12000 = 32000, and the receivable is 50000 -
        // 10000 - 15000 = 25000.
        assertEquals(listOf(1.0, 50000.0, 32000.0, 25000.0), listOf("jumlahNota", "totalPenjualan", "totalHpp", "totalPiutang").map { r[it].d })
        val nota = boJ("laporan/pembelian-per-nota?$q").l("groups").first()
        // Cell 1 of each detail row holds the item code.
        assertEquals(listOf("B1", "B2"), nota["detailRows"]!!.jsonArray.map { it.jsonArray[1].s })
        // B3 was never bought: its stock is valued at its HPP.
        boJ("master/barang/save", """{"email":"$e","barang":{"kode":"B3","nama":"B3","satuan":"PCS","harga":6000,"hpp":5000},"stokAwal":50}""")
        val stok = boJ("laporan/stok").l("rows").associate { it["kode"].s to listOf(it["stok"].d, it["nilai"].d) }
        // B1 is at 10 - 2 = 8 × 10000 = 80000, B2 at 10 - 1 = 9 × 12000 = 108000, and B3 at 50 ×
        // 5000 = 250000.
        assertEquals(mapOf("B1" to listOf(8.0, 80000.0), "B2" to listOf(9.0, 108000.0), "B3" to listOf(50.0, 250000.0)), stok)
        val kartu = boJ("laporan/kartu-stok?$q&barang=B1")["rows"]!!.jsonArray.map { it.jsonArray.map { c -> c.s } }
        // Keeps the rows with a document number in cell 1 and pairs it with the running balance in
        // cell 6: 10 after PB1, 8 after PJ1.
        assertEquals(listOf("PB1" to "10", "PJ1" to "8"), kartu.filter { it[1].isNotEmpty() }.map { it[1] to it[6] })
        // The card of C1: 50000 billed, 10000 paid with the nota and 15000 later, 25000 left.
        val piutang = boJ("laporan/kartu-piutang?$q&customer=C1")["rows"]!!.jsonArray.map { it.jsonArray.map { c -> c.s } }
        // The last row is the total, with the amount formatted with dot thousand separators.
        assertEquals(listOf("25.000", "TOTAL"), listOf(piutang.last()[6], piutang.last()[3]))
        // The receivable card needs a customer, so leaving one out is refused.
        assertEquals(HttpStatusCode.BadRequest, bo(HttpMethod.Get, "laporan/kartu-piutang?$q").status)

        assertEquals(listOf("PJ1"), boJ("transaksi/penjualan?$q").l("items").map { it["noTrx"].s })
        assertEquals(listOf("B1", "B2"), boJ("transaksi/penjualan/PJ1").l("rincian").map { it["kodeBarang"].s })
        val beli = boJ("transaksi/pembelian/PB1")["kepala"]!!.jsonObject
        // PB1 totals 220000 with 200000 still owed, over 10 + 10 = 20 units.
        assertEquals(listOf(220000.0, 200000.0, 20.0), listOf(beli["total"].d, beli["sisa"].d, beli["totalQty"].d))
        assertEquals(HttpStatusCode.NotFound, bo(HttpMethod.Get, "transaksi/pembelian/PB9").status)
        // A customer filter that no nota matches leaves the cashier summary without their lines.
        assertEquals(0.0, boJ("laporan/kasir?$q&customer=C9")["ringkasan"]!!.jsonObject["totalPenjualan"].d)
        // A unit received and sold within the period opens at 0: +1, then -1.
        api(HttpMethod.Post, "BarangUnit", """[{"id":"u1","kodeBarang":"B1","barcode":"SN1","stok":1,"created":"$t 07:00:00"}]""")
        boJ("penjualan/simpan", """{"noTrx":"PJ2","tanggal":"$t 10:00:00","kodeCustomer":"C1","namaCustomer":"Ani","cashInput":15000,
            "items":[{"kodeBarang":"B1","unitId":"u1","qty":1,"harga":15000,"satuan":"PCS","konversi":1,"lokasi":"TK"}]}""")
        val unit = boJ("laporan/kartu-unit?$q&barang=B1")["rows"]!!.jsonArray.map { it.jsonArray.map { c -> c.s } }
        // The last two cells of each row must end at 1 after receipt and at 0 after the sale. The
        // row list is the failure message.
        assertEquals(listOf(listOf("1", "1"), listOf("1", "0")), unit.map { it.takeLast(2) }, unit.toString())
    }

    @Test
    fun `balance sheet, profit and loss, journal audit and the period close follow the journals`() = tokoUji {
        // Two balance-sheet accounts and two income-statement accounts; isBalanceSheet is 1 - lr,
        // so each account belongs to exactly one of the two.
        for ((k, pos, lr) in listOf(Triple("1111011001", "D", 0), Triple("3111011001", "K", 0), Triple("4421011003", "K", 1), Triple("5551011001", "D", 1)))
            boJ("master/coa/save", """{"email":"$e","kodeAkun":"$k","nama":"A$k","normalPost":"$pos","isBalanceSheet":${1 - lr},"isIncomeStatement":$lr}""")
        boJ("jurnal-umum/simpan", """{"tanggal":"$t","keterangan":"modal","details":[{"kodeAkun":"1111011001","debet":50000},{"kodeAkun":"3111011001","kredit":50000}]}""")
        boJ("kas/masuk/save", """{"email":"$e","tanggal":"$t","keterangan":"jasa","nominal":100000}""")
        boJ("kas/keluar/save", """{"email":"$e","tanggal":"$t","keterangan":"listrik","nominal":25000}""")
        val jurnal = boJ("proses-jurnal/preview?dari=$t&sampai=$t")["jurnal"]
        // Only the cash receipt and the payout are journaled automatically, 2 in all, since the
        // capital entry is already a manual journal.
        assertEquals(2.0, boJ("proses-jurnal/proses", """{"jurnal":$jurnal}""")["diproses"].d)

        val neraca = boJ("laporan/neraca?sampai=$t").l("groups").associate { it["headData"]!!.jsonArray.let { h -> h[0].s to h[1].s } }
        // Assets are 50000 + 100000 - 25000 = 125000, and liabilities match at 50000 capital plus
        // the 75000 net profit.
        assertEquals(mapOf("AKTIVA" to "125.000", "PASSIVA" to "125.000"), neraca)
        val lr = boJ("laporan/laba-rugi?dari=$t&sampai=$t").l("groups").associate { it["headData"]!!.jsonArray.let { h -> h[0].s to h[1].s } }
        assertEquals(listOf("100.000", "25.000", "75.000"), listOf(lr["PENDAPATAN"], lr["BIAYA OPERASIONAL"], lr["LABA BERSIH"]))
        val audit = boJ("tools/audit/jurnal?dari=$t&sampai=$t")
        // Three journals with debits of 50000 + 100000 + 25000 = 175000, equal credits, and no
        // account missing from the chart.
        assertEquals(listOf(3.0, 175000.0, 175000.0, 0.0), listOf(audit["jumlahJurnal"].d, audit["totalDebet"].d, audit["totalKredit"].d, audit["akunTidakDitemukan"].d))

        // A JSON fragment with the current month as a number and the year, shared by the close and
        // reopen requests below.
        val bulan = """"email":"$e","bulan":${t.substring(5, 7).toInt()},"tahun":${t.take(4)}"""
        // Closing without the TUTUP confirmation is refused, and closing a month that is already
        // closed answers Conflict.
        assertEquals(HttpStatusCode.BadRequest, boStatus("tools/tutupbuku/close", "{$bulan}"))
        boJ("tools/tutupbuku/close", """{$bulan,"konfirmasi":"TUTUP"}""")
        assertEquals(t.substring(5, 7).toInt().toDouble(), boJ("tools/tutupbuku/status")["lastClosedBulan"].d)
        assertEquals(HttpStatusCode.Conflict, boStatus("tools/tutupbuku/close", """{$bulan,"konfirmasi":"TUTUP"}"""))
        boJ("tools/tutupbuku/reopen", """{$bulan,"konfirmasi":"BUKA"}""")
        // After reopening, lastClosedBulan is JSON null, whose text form is "null".
        assertEquals("null", boJ("tools/tutupbuku/status")["lastClosedBulan"].toString())
    }

    @Test
    fun `tools keep settings, report the database, mend negative stock, clean old tombstones and vacuum`() = tokoUji {
        boJ("tools/setting/save", """{"email":"$e","items":[{"kode":"hpp.metode","nilai":"RATA_RATA"},{"kode":"point.konversi","nilai":"1000"}]}""")
        // Saving the agent.token key through settings is refused.
        assertEquals(HttpStatusCode.BadRequest, boStatus("tools/setting/save", """{"email":"$e","items":[{"kode":"agent.token","nilai":"x"}]}"""))
        assertEquals(mapOf("hpp.metode" to "RATA_RATA", "point.konversi" to "1000"), boJ("tools/setting").l("items").associate { it["kode"].s to it["nilai"].s })

        for (k in listOf("B1", "B2")) boJ("master/barang/save", """{"email":"$e","barang":{"kode":"$k","nama":"$k","satuan":"PCS","harga":5000,"hpp":4000}}""")
        // B1 and B2 have no opening stock, so selling 2 and 1 drives both items negative, which
        // gives the "2 baris" counted below.
        boJ("penjualan/simpan", """{"noTrx":"PJ1","cashInput":20000,"items":[{"kodeBarang":"B1","qty":2,"harga":5000,"satuan":"PCS","konversi":1,"lokasi":"TK"},{"kodeBarang":"B2","qty":1,"harga":5000,"satuan":"PCS","konversi":1,"lokasi":"TK"}]}""")
        val info = boJ("tools/database/info")
        assertEquals("ok", info["quickCheck"].s)
        // Row counts: 2 items, 1 sale head, and 2 sale lines.
        assertEquals(listOf(2.0, 1.0, 2.0), listOf("Barang", "JualHead", "JualDetail").map { n -> info.l("tabel").single { it["tabel"].s == n }["baris"].d })
        assertTrue(boJ("tools/sync/status").l("kanal").any { it["entity"].s == "JualHead" })

        assertEquals("Stok minus 2 baris, hutang minus 0 nota, piutang minus 0 nota", boJ("tools/minus/pratinjau")["pesan"].s)
        assertEquals(HttpStatusCode.BadRequest, boStatus("tools/minus/perbaiki", """{"email":"$e"}"""))
        // Repair runs only with the HITUNG confirmation; afterwards nothing is negative.
        boJ("tools/minus/perbaiki", """{"email":"$e","konfirmasi":"HITUNG"}""")
        assertEquals("Tidak ada nilai minus.", boJ("tools/minus/pratinjau")["pesan"].s)

        // Two cash entries removed: one tombstone 40 days old is cleaned, the fresh one stays.
        for (n in 1..3) boJ("kas/masuk/save", """{"email":"$e","tanggal":"$t","keterangan":"k$n","nominal":1000}""")
        assertEquals(HttpStatusCode.OK, boStatus("tools/db/vacuum", """{"email":"$e"}"""))
        val ids = boJ("kas/masuk").l("items").associate { it["keterangan"].s to it["id"].s }
        for (k in listOf("k1", "k2")) boJ("kas/masuk/hapus", """{"email":"$e","id":"${ids[k]}"}""")
        // Backdates k1's rowVersion by 40 days (86_400_000 ms a day), so only k1's tombstone is
        // old enough to be cleaned; k2 was deleted just now.
        db().kasMasukDao().run { upsert(selectById(ids["k1"]!!)!!.copy(rowVersion = System.currentTimeMillis() - 40 * 86_400_000L)) }
        assertEquals(HttpStatusCode.BadRequest, boStatus("tools/db/tombstone", """{"email":"$e"}"""))
        boJ("tools/db/tombstone", """{"email":"$e","konfirmasi":"HAPUS"}""")
        // k1 is gone, k2 remains as a tombstone, and k3 is still live.
        assertEquals(mapOf("k2" to "1", "k3" to "0"), boJ("kas/masuk").l("items").associate { it["keterangan"].s to it["isDeleted"].s })
    }

    @Test
    fun `the PPOB cashier sells, records and tops up through the provider`() = tokoUji {
        val keadaan = KeadaanPpob("AGEN01", "kunci-uji", 100_000.0)
        // Port 0 lets the OS pick a free port, which is then read from the resolved connector.
        val srv = embeddedServer(Netty, port = 0) { modulPpobStandin(keadaan) }.start(wait = false)
        try {
            val port = srv.engine.resolvedConnectors().first().port
            // PPOB stays inactive until the server address, agent code and access key are saved.
            assertEquals("false", boJ("ppob/status")["aktif"].s)
            boJ("tools/setting/save", """{"email":"$e","items":[{"kode":"ppob.serverAlamat","nilai":"http://127.0.0.1:$port"},
                {"kode":"ppob.serverKodeAgen","nilai":"AGEN01"},{"kode":"ppob.serverKodeAkses","nilai":"kunci-uji"}]}""")
            assertEquals(100000.0, boJ("ppob/status")["saldo"].d)
            boJ("ppob/pricelist/reload", """{"email":"$e"}""")
            assertEquals(10250.0, boJ("ppob/katalog").l("items").single { it["kode"].s == "tsel10" }["hpp"].d)
            val jual = boJ("ppob/transaksi", """{"email":"$e","kodeProduk":"tsel10","noHp":"08123456789"}""")["cartItem"]!!.jsonObject
            assertEquals("Sukses", jual["ppobStatus"].s)
            assertEquals(HttpStatusCode.BadRequest, boStatus("ppob/transaksi", """{"email":"$e","kodeProduk":"pln20","noHp":"0812"}"""))
            // 100000 - 10250 = 89750: the sale of tsel10 is charged at its hpp, and the refused
            // pln20 request leaves the balance untouched while still being recorded as failed.
            assertEquals(89750.0, boJ("ppob/saldo")["saldo"].d)
            assertEquals(mapOf("tsel10" to "Sukses", "pln20" to "Gagal"), boJ("ppob/riwayat/prabayar").l("items").associate { it["code"].s to it["status"].s })
            val dep = boJ("ppob/deposit", """{"email":"$e","jumlah":250000,"bank":"BCA"}""")
            assertEquals(listOf("PENDING", "BCA"), listOf(dep["status"].s, dep["bank"].s))
            // A deposit of 1000 is refused, while 250000 is accepted as PENDING.
            assertEquals(HttpStatusCode.BadRequest, boStatus("ppob/deposit", """{"email":"$e","jumlah":1000,"bank":"BCA"}"""))
        } finally {
            srv.stop(0, 0)
        }
    }

    @Test
    fun `a paired print agent receives the back office's print job and answers it`() = tokoUji {
        val job = """{"email":"$e","printer":"POS58","teks":"Halo","jenis":"nota"}"""
        // Before an agent is paired, a print job fails at once.
        assertEquals("false", boJ("print/job", job)["success"].s)
        boJ("print/pair", """{"email":"$e","token":"agen-1"}""")
        val ws = app.createClient { install(WebSockets) }
        // A wrong token makes the server close the socket with VIOLATED_POLICY.
        ws.webSocket("/api/print-relay?token=salah") { assertEquals(CloseReason.Codes.VIOLATED_POLICY.code, closeReason.await()?.code) }
        ws.webSocket("/api/print-relay?token=agen-1") {
            // Waits up to 5 s for the server to see the agent as connected, so the job is not sent
            // too early.
            withTimeout(5000) { while (boJ("print/status")["tersambung"].s != "true") delay(10) }
            // Sent with async, because the job's answer arrives only after the agent replies on
            // this socket.
            val hasil = async { boJ("print/job", job) }
            val kerja = Json.parseToJsonElement((incoming.receive() as Frame.Text).readText()).jsonObject
            assertEquals(listOf("print", "POS58", "Halo"), listOf("type", "printer", "teks").map { kerja[it].s })
            // Replies with the job's own jobId, and that reply's message becomes the print job's
            // answer.
            send(Frame.Text("""{"jobId":"${kerja["jobId"].s}","success":true,"message":"dicetak"}"""))
            assertEquals("dicetak", hasil.await()["message"].s)
        }
    }

    @Test
    fun `the snapshot leaves secrets out and the table pull pages by row version`() = tokoUji {
        boJ("tools/setting/save", """{"email":"$e","items":[{"kode":"hpp.metode","nilai":"RATA_RATA"},{"kode":"ppob.serverKodeAkses","nilai":"rahasia"}]}""")
        for (n in 1..2) boJ("kas/keluar/save", """{"email":"$e","tanggal":"$t","keterangan":"k$n","nominal":1000}""")
        // The snapshot streams its file after the handler has run only under a real engine.
        val srv = embeddedServer(Netty, port = 0) { module() }.start(wait = false)
        val f = File(dir, "snap.db")
        try {
            val port = srv.engine.resolvedConnectors().first().port
            // The body is gzip-compressed, so it is inflated into f before SQLite opens it.
            val snap = HttpClient(CIO).use { it.get("http://127.0.0.1:$port/api/bo/sync/snapshot?email=$e") { bearerAuth(token) }.apply { f.writeBytes(GZIPInputStream(readRawBytes().inputStream()).readBytes()) } }
            // Status 200, and the X-Db-User-Version header reports the schema version 135.
            assertEquals(listOf("200", "135"), listOf(snap.status.value.toString(), snap.headers["X-Db-User-Version"]))
        } finally {
            srv.stop(0, 0)
        }
        DriverManager.getConnection("jdbc:sqlite:$f").use { c ->
            fun kolom(sql: String) = c.createStatement().use { s -> s.executeQuery(sql).use { generateSequence { if (it.next()) it.getString(1) else null }.toList() } }
            // Every password in the snapshot is empty, and of the two settings only hpp.metode is
            // kept.
            assertEquals(listOf(""), kolom("SELECT password FROM Users").distinct())
            assertEquals(listOf("hpp.metode"), kolom("SELECT kode FROM SettingToko"))
            assertEquals(listOf("k1", "k2"), kolom("SELECT keterangan FROM KasKeluar ORDER BY keterangan"))
        }
        // Without a bearer token the snapshot is refused.
        assertEquals(HttpStatusCode.Unauthorized, kirim(HttpMethod.Get, "/api/bo/sync/snapshot?email=$e", token = null).status)

        val p1 = boJ("sync/pull?tabel=KasKeluar&limit=1")
        val r1 = p1.l("rows").single()
        // The next page resumes after the previous page's maxRowVersion and last id. With limit 1
        // the first page has more and the second does not, and together they hold k1 and k2.
        val p2 = boJ("sync/pull?tabel=KasKeluar&limit=1&sejak=${p1["maxRowVersion"].s}&sejakId=${r1["id"].s}")
        assertEquals(listOf("true", "false"), listOf(p1["hasMore"].s, p2["hasMore"].s))
        assertEquals(setOf("k1", "k2"), (p1.l("rows") + p2.l("rows")).map { it["keterangan"].s }.toSet())
        // Users cannot be pulled table by table.
        assertEquals(HttpStatusCode.BadRequest, bo(HttpMethod.Get, "sync/pull?tabel=Users").status)
    }
}
