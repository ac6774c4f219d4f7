/*
 * Posts stock documents on the tenant API the way a device does: transfers, splits, counts and
 * stock use. Each test then checks how the document moves the stock table. Each document is keyed
 * by its id, and repeated sends, deletes or finalisations of one id are expected to move stock
 * once, while a restore reapplies what a delete reversed. Stock is read straight from the DAO per
 * item and location. A voided document drops out of the paged count unless includeVoid is set, and
 * a tenant that is not registered gets 401.
 */
package snr.keikopos.server

import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Dokumen stok dari perangkat (job 29): transfer, pecah, opname, pemakaian, dan efeknya pada stok. */
class DokumenJobTest {
    /**
     * A missing stock row counts as 0, and the location defaults to TK.
     */
    private suspend fun TokoUji.stok(kode: String, lokasi: String = "TK") =
        db().stockDao().selectByKodeDanLokasi(kode, lokasi)?.stok ?: 0.0

    /**
     * Every call made through this helper must answer 200; a failure message carries the method,
     * the path and the response body.
     */
    private suspend fun TokoUji.ok(method: HttpMethod, path: String, body: String? = null) =
        api(method, path, body).also { assertEquals(HttpStatusCode.OK, it.status, "$method $path: ${it.bodyAsText()}") }

    /**
     * Returns primitive content as text, so numbers compare as strings such as 8.0.
     */
    private fun JsonElement.n(key: String) = jsonObject[key]!!.jsonPrimitive.content

    @Test
    fun `transfer stok memindah stok antarlokasi, dibalik saat dihapus dan diterapkan lagi saat dipulihkan`() = tokoUji {
        val t1 = """{"head":{"id":"T1","noTrx":"TRF-1","tanggal":"2024-05-02 10:00:00","lokasiAsal":"TK","lokasiTujuan":"GD","total":99.0},
            "details":[{"id":"T1a","idTransfer":"TRF-1","idx":1,"kodeBarang":"A","qty":5,"lokasiAsal":"TK","lokasiTujuan":"GD"},
                {"id":"T1b","idTransfer":"TRF-1","idx":2,"kodeBarang":"B","qty":3,"lokasiAsal":"TK","lokasiTujuan":"G2"}]}"""
        ok(Post, "TransferStock", t1)
        ok(Post, "TransferStock", t1) // kiriman ulang dokumen yang sama tidak menggerakkan stok lagi
        // Each line moves its own quantity between its own locations, so B goes to G2 although the
        // head names GD.
        assertEquals(listOf(-5.0, 5.0, -3.0, 3.0), listOf(stok("A"), stok("A", "GD"), stok("B"), stok("B", "G2")))
        val head = ok(Get, "TransferStock").json().jsonArray.single()
        // The head total of 99 that was sent is not kept; the total is recomputed as 5 + 3 = 8
        // over 2 lines.
        assertEquals(listOf("8.0", "2"), listOf(head.n("total"), head.n("totalItem")))
        assertEquals(listOf("A", "B"), ok(Get, "TransferStock/TRF-1/Detail").json().jsonArray.map { it.n("kodeBarang") })

        // Baris baru tanpa nomor transfer dan lokasi mengambilnya dari kepala.
        ok(Post, "TransferStock/Batch", """[{"head":{"id":"T2","noTrx":"TRF-2","tanggal":"2024-05-03 09:00:00","lokasiAsal":"GD","lokasiTujuan":"TK"},
            "details":[{"id":"T2a","kodeBarang":"A","qty":2}]}]""")
        // TRF-2 moves 2 A from GD back to TK, giving −5 + 2 = −3 and 5 − 2 = 3.
        assertEquals(listOf(-3.0, 3.0), listOf(stok("A"), stok("A", "GD")))
        // The padded number still matches and the blank one adds nothing, which gives 2 lines of
        // TRF-1 plus 1 of TRF-2.
        assertEquals(3, ok(Post, "TransferStock/Detail/ByNoTrx", """["TRF-1"," TRF-2 ",""]""").json().jsonArray.size)
        assertEquals("1", ok(Get, "TransferStock/Paged?search=TRF-2").json().n("countAll"))

        ok(Delete, "TransferStock/T1")
        ok(Delete, "TransferStock/T1") // hapus kedua tidak membalik dua kali
        // Deleting T1 reverses only its own moves: A at TK becomes −3 + 5 = 2, A at GD becomes 3 −
        // 5 = −2, and B goes back to 0 at both places.
        assertEquals(listOf(2.0, -2.0, 0.0, 0.0), listOf(stok("A"), stok("A", "GD"), stok("B"), stok("B", "G2")))
        ok(Post, "TransferStock/T1/Restore")
        // Restoring reapplies T1's moves once.
        assertEquals(listOf(-3.0, 3.0, 3.0), listOf(stok("A"), stok("A", "GD"), stok("B", "G2")))

        // Body yang tidak terbaca ditolak dengan 400, tanpa menulis apa pun.
        val rusak = api(Post, "TransferStock", """{"head":{"id":""")
        assertEquals(HttpStatusCode.BadRequest, rusak.status)
        assertEquals("error", rusak.json().n("status"))
    }

    @Test
    fun `pecah stok mengurangi sumber dan menambah hasil, dihapus dan dipulihkan`() = tokoUji {
        fun pecah(id: String, sumber: Int, hasil: Int) = """{"head":{"id":"$id","noTrx":"$id","tanggal":"2024-05-02","lokasi":"TK","totalItem":2},
            "details":[{"id":"${id}s","idx":1,"jenis":"SUMBER","kodeBarang":"DUS","qty":$sumber,"hpp":24},
                       {"id":"${id}h","idx":2,"jenis":"HASIL","kodeBarang":"PCS","qty":${hasil},"hpp":2}]}"""
        // PS-1 takes 2 DUS out and puts 24 PCS in at TK.
        ok(Post, "PecahStock", pecah("PS-1", 2, 24))
        ok(Post, "PecahStock", pecah("PS-1", 2, 24)) // isi sama: dilewati
        assertEquals(listOf(-2.0, 24.0), listOf(stok("DUS"), stok("PCS")))
        // In the batch, PS-1 rides along unchanged and moves nothing, while PS-2 takes 1 more out
        // and puts 12 more in, giving −3 and 36.
        ok(Post, "PecahStock/Batch", "[${pecah("PS-1", 2, 24)},${pecah("PS-2", 1, 12)}]")
        assertEquals(listOf(-3.0, 36.0), listOf(stok("DUS"), stok("PCS")))
        // Result lines carry their hpp into the stock row.
        assertEquals(2.0, db().stockDao().selectByKodeDanLokasi("PCS", "TK")!!.hpp)
        assertEquals(2, ok(Get, "PecahStock").json().jsonArray.size)
        assertEquals(listOf("TK"), ok(Get, "PecahStock/PS-1/Detail").json().jsonArray.map { it.n("lokasi") }.distinct())

        // Deleting PS-1 leaves only PS-2's −1 and 12, and it hides PS-1 from the paged count
        // unless voided rows are included.
        ok(Delete, "PecahStock/PS-1")
        assertEquals(listOf(-1.0, 12.0), listOf(stok("DUS"), stok("PCS")))
        assertEquals("1", ok(Get, "PecahStock/Paged").json().n("countAll"))
        assertEquals("2", ok(Get, "PecahStock/Paged?includeVoid=true").json().n("countAll"))
        ok(Post, "PecahStock/PS-1/Restore")
        assertEquals(listOf(-3.0, 36.0), listOf(stok("DUS"), stok("PCS")))

        // Tenant yang tidak terdaftar: 404.
        assertEquals(HttpStatusCode.Unauthorized, kirim(Post, "/lain@contoh.id/api/PecahStock", pecah("PS-3", 1, 1)).status)
    }

    @Test
    fun `opname menggeser stok sebesar selisih, draft baru berlaku saat final, hapus membalik`() = tokoUji {
        ok(Post, "StockOpname/Batch", """[{"entry":{"id":"O1","noTrx":"SO-1","tanggal":"2024-05-02","kodeBarang":"A","lokasi":"TK","sebelum":0,"sekarang":7}},
            {"entry":{"id":"O2","noTrx":"SO-1","tanggal":"2024-05-02","kodeBarang":"B","sebelum":2,"sekarang":6,"selisih":4,"isDraft":1}}]""")
        // O1 was sent without a difference, so 7 − 0 is applied; O2 is a draft and leaves B at 0.
        assertEquals(listOf(7.0, 0.0), listOf(stok("A"), stok("B")))
        // The stock card counts O1's difference, sent without one, and leaves the draft out.
        suspend fun opnameKartu(kode: String) = bo(Get, "laporan/kartu-stok?dari=2024-05-01&sampai=2024-05-03&barang=$kode").json()
            .jsonObject["rows"]!!.jsonArray.map { r -> r.jsonArray.map { it.jsonPrimitive.content } }.filter { it[2] == "OPNAME" }.map { it[4] }
        // Card rows count as opname rows when their third column is OPNAME, and their fifth column
        // is read as the quantity.
        assertEquals(listOf(listOf("7"), emptyList()), listOf(opnameKartu("A"), opnameKartu("B")))
        ok(Post, "StockOpname/O2/Final")
        ok(Post, "StockOpname/O2/Final") // final kedua tidak menambah lagi
        // Finalising O2 applies its difference of 4 once.
        assertEquals(4.0, stok("B"))
        // Kiriman ulang O1 dengan hitungan baru: selisih lama dibalik, yang baru diterapkan.
        ok(Post, "StockOpname", """{"entry":{"id":"O1","noTrx":"SO-1","tanggal":"2024-05-02","kodeBarang":"A","sebelum":0,"sekarang":9}}""")
        // The earlier +7 is reversed and 9 − 0 is applied, and the opname column of the stock row
        // holds the new count.
        assertEquals(9.0, stok("A"))
        assertEquals(9.0, db().stockDao().selectByKodeDanLokasi("A", "TK")!!.opname)

        ok(Delete, "StockOpname/O1")
        // Deleting O1 reverses its 9, while the finalised O2 keeps B at 4.
        assertEquals(listOf(0.0, 4.0), listOf(stok("A"), stok("B")))
        // The voided O1 leaves the search result unless includeVoid is set.
        assertEquals("1", ok(Get, "StockOpname/Paged?search=SO-1").json().n("countAll"))
        assertEquals("2", ok(Get, "StockOpname/Paged?search=SO-1&includeVoid=true").json().n("countAll"))
        assertEquals(HttpStatusCode.Unauthorized, kirim(Delete, "/lain@contoh.id/api/StockOpname/O2").status)
    }

    @Test
    fun `pemakaian stok masuk buku stok, hapus dan pulih ikut ke barisnya`() = tokoUji {
        // The book stock of A is the plain-text body of the Stock route.
        val buku = suspend { ok(Get, "Stock/A").bodyAsText().toDouble() }
        ok(Post, "StockUse/Batch", """[{"head":{"id":"U1","noTrx":"PK-1","tanggal":"2024-05-02","keterangan":"dapur"},
            "details":[{"id":"U1a","noTrx":"PK-1","kodeBarang":"A","qty":3},{"id":"U1b","noTrx":"PK-1","kodeBarang":"B","qty":1}]}]""")
        ok(Post, "StockUse", """{"head":{"id":"U2","noTrx":"PK-2","tanggal":"2024-05-03"},"details":[{"id":"U2a","noTrx":"PK-2","kodeBarang":"A","qty":2}]}""")
        // Two uses of A, 3 and 2, give −5.
        assertEquals(-5.0, buku())
        // The search also matches the note text.
        assertEquals("1", ok(Get, "StockUse/Paged?search=dapur").json().n("countAll"))
        assertEquals(listOf("A", "B"), ok(Get, "StockUse/PK-1/Detail").json().jsonArray.map { it.n("kodeBarang") }.sorted())

        // Deleting U1 gives back its 3, leaving −2, and marks each of its detail lines deleted;
        // restoring clears the marks and takes the 3 again.
        ok(Delete, "StockUse/U1")
        assertEquals(-2.0, buku())
        val status = suspend { ok(Get, "StockUse/PK-1/Detail").json().jsonArray.map { it.jsonObject["isDeleted"]!!.jsonPrimitive.int } }
        assertEquals(listOf(1, 1), status())
        ok(Post, "StockUse/U1/Restore")
        assertEquals(listOf(0, 0), status())
        assertEquals(-5.0, buku())
        // An unregistered tenant cannot even read the list.
        assertEquals(HttpStatusCode.Unauthorized, kirim(Get, "/lain@contoh.id/api/StockUse/Paged").status)
    }
}
