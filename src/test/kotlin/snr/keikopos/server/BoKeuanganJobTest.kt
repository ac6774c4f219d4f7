/*
 * Runs the back office's finance, payroll and sector endpoints end to end through TokoUji,
 * checking that each stored note moves invoices, balances, journals and stock by the expected
 * amounts. isiNotaBo2 seeds two items, a customer, a supplier and one purchase and one sale dated
 * t, and both the finance test here and BoLaporanJobTest start from them. The private helpers wrap
 * bo so that a call reads as a path with an optional JSON body and its answer reads as a
 * JsonObject. Each test runs in its own tokoUji block, and within a test every step relies on what
 * the earlier steps stored, so the order of steps matters.
 */
package snr.keikopos.server

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.time.LocalDate
import snr.keikopos.db.maintenance.bacaStokBukuSatuKode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** GET [path] (or POST [body] to it) on the back office, the answer as a JSON object. */
private suspend fun TokoUji.boJ(path: String, body: String? = null): JsonObject =
    bo(if (body == null) HttpMethod.Get else HttpMethod.Post, path, body).json().jsonObject
/**
 * Only the status is returned, for steps expected to be refused, and the body is always sent as a
 * POST.
 */
private suspend fun TokoUji.boStatus(path: String, body: String) = bo(HttpMethod.Post, path, body).status
/**
 * d parses a primitive's text content, so a number sent as a JSON string reads the same as a bare
 * number; a missing key fails at !! instead of yielding null.
 */
private val JsonElement?.d get() = this!!.jsonPrimitive.content.toDouble()
private val JsonElement?.s get() = this!!.jsonPrimitive.content
/**
 * Reads key k as an array of objects; a missing key, or an element that is not an object, throws
 * and fails the test.
 */
private fun JsonObject.l(k: String) = this[k]!!.jsonArray.map { it.jsonObject }

/**
 * Items B1 (hpp 10000) and B2 (hpp 12000), customer C1, supplier S1; purchase PB1 of 10 of each
 * (220000, 20000 paid) and sale PJ1 of 2 B1 and 1 B2 to C1 (50000, 10000 paid), both dated [t].
 */
internal suspend fun TokoUji.isiNotaBo2(t: String) {
    // Every master save in this helper is attributed to the test user's email.
    val e = EMAIL_UJI
    // The selling price is hpp + 5000, so B1 lists at 15000 and B2 at 17000; the sale below prices
    // B2 at 20000 instead.
    for ((k, h) in listOf("B1" to 10000, "B2" to 12000))
        boJ("master/barang/save", """{"email":"$e","barang":{"kode":"$k","nama":"$k","satuan":"PCS","harga":${h + 5000},"hpp":$h}}""")
    boJ("master/customer/save", """{"email":"$e","kode":"C1","nama":"Ani"}""")
    boJ("master/supplier/save", """{"email":"$e","kode":"S1","nama":"Sumber"}""")
    // One detail per item, with ids PB1-0 and PB1-1. subTotal is hpp × 10, so 100000 + 120000 =
    // 220000, the head's total.
    val d = listOf("B1" to 10000, "B2" to 12000).mapIndexed { i, (k, h) ->
        """{"id":"PB1-$i","noTrx":"PB1","idx":$i,"kodeBarang":"$k","qty":10,"hpp":$h,"subTotal":${h * 10},"satuan":"PCS","konversi":1,"lokasi":"TK"}"""
    }
    // A total of 220000 with 20000 paid in cash leaves 200000 owed to S1, and the hutang steps
    // start from that sum.
    assertEquals("PB1", boJ("pembelian/simpan", """{"head":{"noTrx":"PB1","tanggal":"$t 08:00:00","supplier":"S1","namaSupplier":"Sumber",
        "total":220000,"totalBayar":220000,"tunai":20000,"metodeBayar":"tunai"},"details":$d,"jatuhTempoDays":30}""")["noTrx"].s)
    // 2 × 15000 + 1 × 20000 = 50000, less 10000 cash, gives the 40000 sisa that the server
    // answers. That sum is also C1's opening receivable.
    assertEquals(40000.0, boJ("penjualan/simpan", """{"noTrx":"PJ1","tanggal":"$t 09:00:00","kodeCustomer":"C1","namaCustomer":"Ani","cashInput":10000,
        "items":[{"kodeBarang":"B1","qty":2,"harga":15000,"satuan":"PCS","konversi":1,"lokasi":"TK"},
        {"kodeBarang":"B2","qty":1,"harga":20000,"satuan":"PCS","konversi":1,"lokasi":"TK"}]}""")["sisa"].d)
}

class BoKeuanganJobTest {
    /**
     * t is today's date as yyyy-MM-dd, so every note falls in the current period and a report can
     * take t as both its bounds.
     */
    private val t = LocalDate.now().toString()

    @Test
    fun `payments of receivables, payables and supplier down payments settle invoices and balances`() = tokoUji {
        isiNotaBo2(t)
        // C1 has a single open invoice, PJ1, still owing the full 40000.
        assertEquals(40000.0, boJ("keuangan/piutang/faktur?pihak=C1").l("items").single()["sisa"].d)
        // Paying 15000 leaves 25000. The next payment of 99000 exceeds that, so it must be refused
        // with the remaining sisa in the message, and the invoice must stay unchanged.
        boJ("keuangan/piutang/simpan", """{"customer":"C1","noFaktur":"PJ1","bayar":15000,"tunai":15000}""")
        val lebih = bo(HttpMethod.Post, "keuangan/piutang/simpan", """{"customer":"C1","noFaktur":"PJ1","bayar":99000,"tunai":99000}""")
        assertEquals(HttpStatusCode.BadRequest, lebih.status)
        assertEquals("Total potongan (bayar + PPh 23) melebihi sisa faktur (25000.0)", lebih.json().jsonObject["message"].s)
        assertEquals(25000.0, boJ("keuangan/piutang/faktur?pihak=C1").l("items").single()["sisa"].d)
        // The customer's saldo follows its invoices, so C1 stands at 25000 after the one accepted
        // payment.
        assertEquals(25000.0, boJ("master/customer").l("items").single { it["kode"].s == "C1" }["saldo"].d)
        // The history lists the accepted payment against PJ1 only, because the refused one was
        // never stored.
        assertEquals(listOf("PJ1"), boJ("keuangan/piutang/riwayat").l("items").map { it["noFaktur"].s })

        // 30000 cash plus 20000 non-cash make the 50000 paid, so 200000 - 50000 = 150000 is left
        // on PB1 and on S1's saldo.
        boJ("keuangan/hutang/simpan", """{"supplier":"S1","noFaktur":"PB1","bayar":50000,"tunai":30000,"nonTunai":20000,"bank":"BCA"}""")
        assertEquals(150000.0, boJ("keuangan/hutang/faktur?pihak=S1").l("items").single()["sisa"].d)
        assertEquals(150000.0, boJ("master/supplier").l("items").single { it["kode"].s == "S1" }["saldo"].d)
        assertEquals(20000.0, boJ("keuangan/hutang/riwayat").l("items").single()["nonTunai"].d)

        // Two down payments, neither one used yet, so their sisa values add up to 30000 + 5000 =
        // 35000.
        boJ("keuangan/dp-supplier/simpan", """{"supplier":"S1","jumlah":30000,"tanggal":"$t"}""")
        boJ("keuangan/dp-supplier/simpan", """{"supplier":"S1","jumlah":5000,"tanggal":"$t"}""")
        assertEquals(35000.0, boJ("keuangan/dp-supplier/riwayat").l("items").sumOf { it["sisa"].d })

        // a giro payment is journaled once, in its own journal
        boJ("keuangan/hutang/simpan", """{"supplier":"S1","noFaktur":"PB1","bayar":40000,"metodeBayar":"bg","noBG":"G1"}""")
        // The preview lists one Hutang journal per payment: the 50000 split payment and the 40000
        // giro payment. The giro payment appears only once.
        val hutang = boJ("proses-jurnal/preview?dari=$t&sampai=$t").l("jurnal").filter { it["jenisTrx"].s == "Hutang" }
        assertEquals(listOf(50000.0, 40000.0), hutang.map { it["nominal"].d })
    }

    @Test
    fun `cash in and out, operating costs, general journal and the automatic journal process`() = tokoUji {
        val e = EMAIL_UJI
        // A single cash receipt of 100000, which the automatic journal preview picks up below.
        boJ("kas/masuk/save", """{"email":"$e","tanggal":"$t","keterangan":"modal","nominal":100000}""")
        for (n in listOf(5000, 20000)) boJ("kas/keluar/save", """{"email":"$e","tanggal":"$t","keterangan":"parkir","nominal":$n}""")
        // An empty tanggal is refused, so only the two valid payouts are stored.
        assertEquals(HttpStatusCode.BadRequest, boStatus("kas/keluar/save", """{"email":"$e","tanggal":"","keterangan":"x","nominal":5}"""))
        // The payouts of the day add up to 5000 + 20000 = 25000.
        assertEquals(25000.0, boJ("kas/keluar?dari=$t&sampai=$t").l("items").sumOf { it["jumlah"].d })
        assertEquals(listOf("modal"), boJ("kas/masuk").l("items").map { it["keterangan"].s })
        // The cash and non-cash parts combine, 4000 + 3000 = 7000, into the one cost line.
        boJ("kas/biaya-ops/save", """{"kodeBiaya":"U15301","namaBiaya":"Biaya ATK","tunai":4000,"nonTunai":3000}""")
        assertEquals(7000.0, boJ("kas/biaya-ops").l("items").single()["jumlah"].d)

        // General journal: accounts must be in the chart and both sides equal.
        boJ("master/coa/save", """{"email":"$e","kodeAkun":"1111011001","nama":"Kas","normalPost":"D","isBalanceSheet":1}""")
        boJ("master/coa/save", """{"email":"$e","kodeAkun":"3111011001","nama":"Modal","normalPost":"K","isBalanceSheet":1}""")
        // ju is the request cut off before the credit amount. Appending 50000 balances the
        // journal, and appending 40000 leaves a 50000 debit against a 40000 credit, which must be
        // refused.
        val ju = """{"tanggal":"$t","keterangan":"setor","details":[{"kodeAkun":"1111011001","debet":50000},{"kodeAkun":"3111011001","kredit":"""
        val noJu = boJ("jurnal-umum/simpan", "${ju}50000}]}")["noTrx"].s
        assertEquals(HttpStatusCode.BadRequest, boStatus("jurnal-umum/simpan", "${ju}40000}]}"))
        assertEquals(50000.0, boJ("jurnal-umum/detail/$noJu")["totalKredit"].d)
        // Groups the day's journal numbers by isAuto with deleted journals left out, so manual and
        // automatic journals can be checked apart.
        suspend fun riwayat() = boJ("jurnal-umum/riwayat?dari=$t&sampai=$t&termasukHapus=0").l("rows").groupBy({ it["isAuto"].s }, { it["noTrx"].s })
        assertEquals(mapOf("0" to listOf(noJu)), riwayat())
        // Delete hides the journal, undelete brings it back; a live journal is not undeleted.
        assertEquals(HttpStatusCode.OK, boStatus("jurnal-umum/hapus", """{"noTrx":"$noJu"}"""))
        assertEquals(emptyMap(), riwayat())
        assertEquals(HttpStatusCode.OK, boStatus("jurnal-umum/undelete/$noJu", ""))
        // Undeleting a journal that is already live answers Conflict and leaves it as it is.
        assertEquals(HttpStatusCode.Conflict, boStatus("jurnal-umum/undelete/$noJu", ""))
        assertEquals(mapOf("0" to listOf(noJu)), riwayat())

        // Automatic journals: preview builds one balanced journal a kind a day, proses stores them
        // (a second run rewrites the same ones), batal removes them again.
        val pv = boJ("proses-jurnal/preview?dari=$t&sampai=$t")
        // Maps each kind to its value: 100000 in, 5000 + 20000 = 25000 out, 4000 + 3000 = 7000 in
        // costs.
        val akan = pv.l("akanDijurnal").associate { it["kode"].s to it["nilai"].d }
        assertEquals(listOf(100000.0, 25000.0, 7000.0), listOf(akan["Kas Masuk"], akan["Kas Keluar"], akan["Biaya Operasional"]))
        val jurnal = pv["jurnal"]!!.jsonArray
        // Every previewed journal must balance, with the debit sum equal to the credit sum.
        jurnal.forEach { h -> h.jsonObject.l("details").let { assertEquals(it.sumOf { r -> r["debet"].d }, it.sumOf { r -> r["kredit"].d }) } }
        assertEquals(listOf("Biaya Operasional", "Kas Keluar", "Kas Masuk"), jurnal.map { it.jsonObject["jenisTrx"].s }.sorted())
        // The same preview is processed twice and both runs answer 3. The history then still holds
        // 3 automatic journals, not 6.
        repeat(2) { assertEquals(3.0, boJ("proses-jurnal/proses", """{"jurnal":$jurnal}""")["diproses"].d) }
        assertEquals(3, riwayat()["1"]!!.size)
        assertEquals(3, boJ("proses-jurnal/preview?dari=$t&sampai=$t").l("sudahDijurnal").size)
        // Cancelling the day tombstones the 3 automatic journals, so only the manual journal noJu
        // remains.
        assertEquals(3.0, boJ("proses-jurnal/batal", """{"dari":"$t","sampai":"$t"}""")["dibatalkan"].d)
        assertEquals(mapOf("0" to listOf(noJu)), riwayat())
        // A preview without sampai is refused.
        assertEquals(HttpStatusCode.BadRequest, bo(HttpMethod.Get, "proses-jurnal/preview?dari=$t").status)

        // The journal report: a line dropped by an edit stays out, and the summary covers every page.
        fun ju2(id: String, vararg kredit: Int) = """{"id":"$id","tanggal":"$t","keterangan":"setor","details":[{"kodeAkun":"1111011001","debet":30000}""" +
            kredit.joinToString("") { """,{"kodeAkun":"3111011001","kredit":$it}""" } + "]}"
        // Saved with credits of 20000 + 10000 against a 30000 debit. The next line resends the
        // journal with id no2 and a single 30000 credit, which replaces those two lines.
        val no2 = boJ("jurnal-umum/simpan", ju2("", 20000, 10000))["noTrx"].s
        boJ("jurnal-umum/simpan", ju2(no2, 30000))
        // Even with limit=1 the summary counts both journals: 2 notas and 50000 + 30000 = 80000.
        // The page still returns 2 rows.
        val lap = boJ("laporan/jurnal-umum?dari=$t&sampai=$t&limit=1")
        val ringkas = lap["ringkasan"]!!.jsonObject
        assertEquals(listOf(2.0, 80000.0, 80000.0, 2.0), listOf(ringkas["jumlahNota"].d, ringkas["total"].d, ringkas["sisa"].d, lap.l("rows").size.toDouble()))
        // limit=0 returns every row. The credit lines are only 50000 and 30000, because the 20000
        // and 10000 lines that the edit dropped stay out.
        assertEquals(listOf(50000.0, 30000.0), boJ("laporan/jurnal-umum?dari=$t&sampai=$t&limit=0").l("rows").map { it["kredit"].d }.filter { it > 0 }.sortedDescending())
    }

    @Test
    fun `payroll keeps salaries, cash advances and payments together`() = tokoUji {
        // Two employees with base salaries of 3000000 and 2000000; K01 also gets a 200000 cash
        // advance below.
        boJ("master/karyawan/save", """{"email":"$EMAIL_UJI","nama":"Budi","kode":"K01","gajiPokok":3000000}""")
        boJ("master/karyawan/save", """{"email":"$EMAIL_UJI","nama":"Cici","kode":"K02","gajiPokok":2000000}""")
        boJ("penggajian/kasbon/save", """{"tanggal":"$t","karyawanId":"K01","namaKaryawan":"Budi","jumlah":200000}""")
        assertEquals(200000.0, boJ("kas/bon").l("items").single()["jumlah"].d)
        // The net salary is pokok + 500000 - 100000 - 50000, so K01 gets 3350000 and K02 gets
        // 2350000, 5700000 in all, still unpaid.
        fun baris(k: String, pokok: Int) = """{"karyawanId":"$k","nama":"$k","gajiPokok":$pokok,"tunjangan":500000,"potongan":100000,"pph21":50000}"""
        boJ("penggajian/gaji/save", """{"periode":"${t.take(7)}","tanggal":"$t","keterangan":"gaji","baris":[${baris("K01", 3000000)},${baris("K02", 2000000)}]}""")
        val gaji = boJ("penggajian/gaji").l("items").single()
        assertEquals(listOf(5700000.0, "BELUM"), listOf(gaji["totalNeto"].d, gaji["statusBayar"].s))
        // Pays K01 in full, with 200000 of the payment offset against the cash advance. K01's sisa
        // drops to 0, and K02's 2350000 stays the total sisa.
        boJ("penggajian/bayar/save", """{"tanggal":"$t","karyawanId":"K01","namaKaryawan":"Budi","jumlah":3350000,"potongBon":200000}""")
        val sesudah = boJ("penggajian/gaji").l("items").single()
        assertEquals(listOf(3350000.0, 2350000.0), listOf(sesudah["totalDibayar"].d, sesudah["totalSisa"].d))
        assertEquals(mapOf("K01" to 0.0, "K02" to 2350000.0), sesudah.l("detail").associate { it["karyawanId"].s to it["sisa"].d })
        assertEquals(200000.0, boJ("penggajian/bayar").l("items").single()["potongBon"].d)
        // The same payment edited down to 3000000 takes its first allocation back before paying again.
        val bayar = boJ("penggajian/bayar").l("items").single()["id"].s
        // Re-saving under the same id at 3000000 leaves K01 with 3350000 - 3000000 = 350000. Had
        // the first allocation been kept, K01 would still show 0.
        boJ("penggajian/bayar/save", """{"id":"$bayar","tanggal":"$t","karyawanId":"K01","namaKaryawan":"Budi","jumlah":3000000,"potongBon":200000}""")
        assertEquals(mapOf("K01" to 350000.0, "K02" to 2350000.0), boJ("penggajian/gaji").l("items").single().l("detail").associate { it["karyawanId"].s to it["sisa"].d })
    }

    @Test
    fun `service tickets, prescriptions and a production order from start to finish`() = tokoUji {
        val e = EMAIL_UJI
        for ((k, stok) in listOf("B1" to 50, "B2" to 50, "K1" to 0))
            // Opening stock of 50 each for the two materials and 0 for the product K1.
            boJ("master/barang/save", """{"email":"$e","barang":{"kode":"$k","nama":"$k","satuan":"PCS","harga":9000,"hpp":1000},"stokAwal":$stok}""")
        // One labour line of 50000 and two parts at 3000 each, so parts come to 6000 and the
        // ticket to 56000.
        boJ("sektor/servis/simpan", """{"status":"MASUK","catatan":"layar","items":[{"tipeItem":"JASA","namaItem":"Ganti LCD","qty":1,"harga":50000},
            {"tipeItem":"KOMPONEN","kodeBarang":"B2","namaItem":"LCD","qty":2,"harga":3000}]}""")
        val tiket = boJ("sektor/servis/riwayat").l("items").single()
        assertEquals(listOf("TK-0001", 6000.0, 56000.0), listOf(tiket["noTicket"].s, tiket["totalPart"].d, tiket["totalBiaya"].d))
        assertEquals(2, boJ("sektor/servis/detail/${tiket["id"].s}").l("items").size)
        val resep = boJ("sektor/resep/simpan", """{"noResep":"R1","namaDokter":"dr A","namaPasien":"P","items":[{"kodeBarang":"B1","qtyResep":2},{"kodeBarang":"B2","qtyResep":1}]}""")
        assertEquals(listOf("B1", "B2"), boJ("sektor/resep/detail/${resep["id"].s}").l("items").map { it["kodeBarang"].s })

        // Plans 10 of K1 at TK; the order goes through start, material issue and finish in that
        // order.
        val id = boJ("sektor/spk/simpan", """{"noSpk":"SPK1","kodeProduk":"K1","qtyRencana":10,"lokasi":"TK"}""")["id"].s
        boJ("sektor/spk/mulai", """{"noSpk":"SPK1"}""")
        // Issuing the materials takes 15 B1 and 20 B2 out of TK.
        boJ("sektor/spk/serah-bahan", """{"noSpk":"SPK1","bahan":[{"kodeBahan":"B1","qty":15,"kodeLokasi":"TK"},{"kodeBahan":"B2","qty":20,"kodeLokasi":"TK"}]}""")
        // Reports 9 good and 1 failed. The order is then COMPLETED with qtySelesai 9, and a second
        // finish with 0 is refused.
        boJ("sektor/spk/selesai", """{"noSpk":"SPK1","qtySelesai":9,"qtyGagal":1}""")
        assertEquals(HttpStatusCode.BadRequest, boStatus("sektor/spk/selesai", """{"noSpk":"SPK1","qtySelesai":0}"""))
        val spk = boJ("sektor/spk/detail/$id")
        assertEquals(listOf("COMPLETED", 9.0), listOf(spk["spk"]!!.jsonObject["status"].s, spk["spk"]!!.jsonObject["qtySelesai"].d))
        val stok = boJ("laporan/stok").l("rows").associate { it["kode"].s to it["stok"].d }
        // B1 is 50 - 15 = 35 and B2 is 50 - 20 = 30, so the ticket's parts and the prescription
        // leave stock unchanged here. K1 gains only the 9 good units.
        assertEquals(mapOf("B1" to 35.0, "B2" to 30.0, "K1" to 9.0), stok)
        // The finished-goods cost report lists the completed orders dated in its period only.
        suspend fun hppJadi(dari: String, sampai: String) = boJ("laporan/hpp-produk-jadi?dari=$dari&sampai=$sampai")["rows"]!!.jsonArray.map { it.jsonArray[0].s }
        // Each report row is an array whose first cell is the order number; a period in 2000 finds
        // no orders.
        assertEquals(listOf(listOf("SPK1"), emptyList()), listOf(hppJadi(t, t), hppJadi("2000-01-01", "2000-01-31")))
        // A partner's order: 3 received, 2 returned; the stock book keeps the return's stock-out.
        boJ("sektor/spk/simpan", """{"noSpk":"SPK2","kodeProduk":"K1","qtyRencana":5,"lokasi":"TK","tipeProduksi":"TITIP","rekananId":"R1"}""")
        // Receiving 3 units from the partner brings K1 from 9 to 12, and the following return of 2
        // brings it to 10.
        boJ("sektor/spk/terima", """{"noSpk":"SPK2","hasil":[{"kodeProduk":"K1","qty":3,"kodeLokasi":"TK"}]}""")
        assertEquals(HttpStatusCode.OK, boStatus("sektor/spk/retur", """{"noSpk":"SPK2","qty":2,"nilaiKlaim":5000}"""))
        // The stock row at TK and the stock book both read 9 + 3 - 2 = 10.
        assertEquals(listOf(10.0, 10.0), listOf(db().stockDao().selectByKodeDanLokasi("K1", "TK")!!.stok, bacaStokBukuSatuKode(db(), "K1")))
    }
}
