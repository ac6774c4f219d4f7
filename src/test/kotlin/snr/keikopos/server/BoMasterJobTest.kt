/*
 * Drives the back office API end to end through the test store harness: each test posts JSON field
 * fragments, reads JSON back, and checks status codes and field values. The private helpers read a
 * JSON element's fields as text or arrays. They also wrap every POST so that the tenant email goes
 * both in the query and as the first body field. Within each test, later steps read what earlier
 * steps saved: login steps reuse the master token, and items, parties and support masters are
 * saved, listed, updated and deleted. Some rows are seeded straight through the database.
 */
package snr.keikopos.server

import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import snr.keikopos.db.entities.MoPulPriceListEntity

/** A field of a JSON object, as text (null for JSON null). */
private operator fun JsonElement.get(k: String): String? = jsonObject[k]?.let { if (it is JsonObject || it is JsonArray) it.toString() else it.jsonPrimitive.contentOrNull }
/**
 * Returns the element itself as an array when no key is given, else the named field; a missing
 * field fails through the non-null assertion, and a non-array value fails in jsonArray.
 */
private fun JsonElement.arr(k: String? = null): JsonArray = (if (k == null) this else jsonObject[k]!!).jsonArray
/**
 * The body is a list of fields without braces; the helper wraps it in an object whose first field
 * is the email and repeats that email in the query. The token defaults to the harness token, so
 * registration steps pass the master token and one step passes a made-up one.
 */
private suspend fun TokoUji.post(path: String, body: String, email: String = EMAIL_UJI, token: String? = this.token): HttpResponse =
    kirim(HttpMethod.Post, "/api/bo/$path?email=$email", "{\"email\":\"$email\",$body}", token)
/**
 * GETs go through the harness bo call with no body or email added.
 */
private suspend fun TokoUji.get(path: String): HttpResponse = bo(HttpMethod.Get, path)

class BoMasterJobTest {
    @Test
    fun `back office login by OTP, operators, browsers within the tier, registration and password reset`() = tokoUji {
        // Master login has two steps: a wrong password gets 401, the right one only answers
        // otpRequired, and the token comes from verifying a one-time code.
        assertEquals(HttpStatusCode.Unauthorized, post("auth/login-master", """"password":"salah"""").status)
        assertEquals("true", post("auth/login-master", """"password":"rahasia"""").json()["otpRequired"])
        assertEquals(HttpStatusCode.BadRequest, post("auth/verify-login-otp", """"code":"000000"""").status)
        // The code kodeOtp returns for the email is expected to pass, where the guessed code above
        // got 400; the answer carries the token and the company name.
        val masuk = post("auth/verify-login-otp", """"code":"${kodeOtp(EMAIL_UJI)}"""").json()
        assertEquals("Toko Uji", masuk["perusahaanNama"])
        val tokenMaster = masuk["token"]!!
        // A fresh store has exactly one operator, whose userId is admin.
        assertEquals(listOf("admin"), get("auth/operators").json().arr().map { it["userId"] })
        assertEquals(HttpStatusCode.Unauthorized, post("auth/login-operator", """"userName":"admin","password":"salah"""").status)
        // The operator name is accepted with its display suffix; permissions come back as JSON
        // text, so a substring check is used.
        val op = post("auth/login-operator", """"userName":"admin (Admin)","password":"admin"""").json()
        assertTrue("Barang" in op["permissions"]!!, op.toString())
        // Three browsers registered with the master token get terminal ids numbered in order.
        val terminal = (1..3).map { post("auth/register-browser", """"browserId":"web$it"""", token = tokenMaster).json()["terminalId"] }
        assertEquals(listOf("K1", "K2", "K3"), terminal)
        // Registering a known browser again returns its existing terminal instead of taking a
        // slot, so a fourth new browser is refused with 409 once the tier's three terminals are
        // used.
        assertEquals("K2", post("auth/register-browser", """"browserId":"web2"""", token = tokenMaster).json()["terminalId"])
        assertEquals(HttpStatusCode.Conflict, post("auth/register-browser", """"browserId":"web4"""", token = tokenMaster).status)
        assertEquals(HttpStatusCode.Unauthorized, post("auth/register-browser", """"browserId":"web5"""", token = "palsu").status)
        // Asking for seven days gives one chart point per day, plus the three terminals registered
        // above.
        val dasbor = get("auth/dashboard?days=7").json()
        assertEquals(7, dasbor.arr("chartPoints").size)
        assertEquals(3, dasbor.arr("registeredTerminals").size)
        // Registering the email that already owns the test store conflicts; a new email gets a
        // separate account.
        assertEquals(HttpStatusCode.Conflict, post("auth/register", """"password":"x","nama":"A","perusahaanNama":"B"""").status)
        val baru = "baru@contoh.id"
        assertEquals(HttpStatusCode.OK, post("auth/register", """"password":"pw1","nama":"Ani","perusahaanNama":"Toko Baru"""", baru).status)
        nomorWa()
        assertEquals(HttpStatusCode.OK, post("auth/reset-password-request", "\"phone\":\"08990003\"", baru).status)
        assertTrue("08990003" !in nomorWa(), "the code goes to the account's own phone only")
        // The code issued by the reset request changes the password: the old one then gets 401,
        // and the new one leads to the OTP step again.
        assertEquals(HttpStatusCode.OK, post("auth/reset-password", """"code":"${kodeOtp(baru)}","newPassword":"pw2"""", baru).status)
        assertEquals(HttpStatusCode.Unauthorized, post("auth/login-master", """"password":"pw1"""", baru).status)
        assertEquals("true", post("auth/login-master", """"password":"pw2"""", baru).json()["otpRequired"])
        kodeOtp(baru)
    }

    @Test
    fun `item master keeps items, next code, prices, variants, kinds and BOM`() = tokoUji {
        // Item codes are expected to be the kind code, then the current yyMM, then a four-digit
        // sequence, so the test builds them from today's date.
        val yymm = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMM"))
        assertEquals(HttpStatusCode.OK, post("master/jenis/save", """"kode":"MK","nama":"Makanan"""").status)
        // A lowercase copy of an existing kind code conflicts, while saving the exact code again
        // below renames the kind in place and leaves one row.
        assertEquals(HttpStatusCode.Conflict, post("master/jenis/save", """"kode":"mk"""").status)
        assertTrue(get("master/jenis").json().arr().any { it["kode"] == "MK" && it["nama"] == "Makanan" })
        assertEquals(HttpStatusCode.OK, post("master/jenis/save", """"kode":"MK","nama":"Makanan Ringan"""").status)
        assertEquals(listOf("Makanan Ringan"), get("master/jenis").json().arr().filter { it["kode"] == "MK" }.map { it["nama"] })
        // Sequences 0007 and 0002 are saved out of order to show that the next code follows the
        // highest sequence, not the count of items.
        for ((k, n) in listOf("MK${yymm}0007" to "Roti", "MK${yymm}0002" to "Kue")) {
            val r = post("master/barang/save", """"barang":{"kode":"$k","nama":"$n","jenis":"MK","harga":10000,"hpp":7500},"stokAwal":12""")
            assertEquals(HttpStatusCode.OK, r.status, r.json().toString())
        }
        val daftar = get("master/barang?q=MK").json()
        assertEquals("2", daftar["total"])
        val roti = daftar.arr("items").first { it["nama"] == "Roti" }
        // Margin is taken on the selling price: (10000 − 7500) / 10000 = 25, where a margin on
        // cost would give about 33.3.
        assertEquals(25.0, roti["margin"]!!.toDouble())
        assertEquals(12.0, roti["stokTotal"]!!.toDouble())
        // With 0007 and 0002 present, the next code is 0008; the kind parameter matches regardless
        // of case, and leaving it out is a 400.
        assertEquals("MK${yymm}0008", get("master/barang/kode-berikutnya?jenis=mk").json()["kode"])
        assertEquals(HttpStatusCode.BadRequest, get("master/barang/kode-berikutnya").status)
        val k = "MK${yymm}0007"
        // Two unit prices are added to one item; a third unit that differs from PAK only in case
        // conflicts.
        post("master/barang/multiprice/save", """"kode":"$k","satuan":"LUSIN","qty":12,"harga":100000""")
        post("master/barang/multiprice/save", """"kode":"$k","satuan":"PAK","qty":6,"harga":55000""")
        assertEquals(HttpStatusCode.Conflict, post("master/barang/multiprice/save", """"kode":"$k","satuan":"pak","qty":5""").status)
        // Variant barcodes must be unique per item, so the repeated barcode gets 409.
        post("master/barang/varian/save", """"kode":"$k","barcode":"B1","atribut1":"Rasa","nilai1":"Coklat"""")
        assertEquals(HttpStatusCode.Conflict, post("master/barang/varian/save", """"kode":"$k","barcode":"B1"""").status)
        assertEquals("Coklat", get("master/barang/varian/$k").json().arr().single()["nilai1"])
        val detail = get("master/barang/kode/$k").json()
        assertEquals(setOf("LUSIN", "PAK"), detail.arr("multiPrices").map { it["satuan"] }.toSet())
        assertEquals(12.0, detail.arr("stokPerLokasi").single()["stok"]!!.toDouble())
        // BOM lines accept an existing item or a code not saved as an item, with fractional
        // quantities; a zero quantity is refused, so the list holds two lines.
        post("master/bom/save", """"produkJadi":"$k","kodeBahan":"MK${yymm}0002","qty":2""")
        post("master/bom/save", """"produkJadi":"$k","kodeBahan":"TEPUNG","qty":0.5,"satuan":"KG"""")
        assertEquals(HttpStatusCode.BadRequest, post("master/bom/save", """"produkJadi":"$k","kodeBahan":"GULA","qty":0""").status)
        val bom = get("master/bom?q=$k").json()
        assertEquals(2, bom.arr("items").size, bom.toString())
        // Deleting by id takes the item out of the search total, leaving one MK item.
        val hapus = post("master/barang/hapus", """"id":"${daftar.arr("items").first { it["nama"] == "Kue" }["id"]}"""")
        assertEquals(HttpStatusCode.OK, hapus.status)
        assertEquals("1", get("master/barang?q=MK").json()["total"])
    }

    @Test
    fun `parties and HR masters keep suppliers, customers with opening balance, staff and partners`() = tokoUji {
        // Suppliers and customers share the same save, search and delete flow, so one loop checks
        // both.
        for (p in listOf("supplier", "customer")) {
            // The opening balance given at save time is what the list later reports as the
            // balance.
            post("master/$p/save", """"kode":"A1","nama":"Alfa","saldoAwal":50000""")
            post("master/$p/save", """"kode":"B2","nama":"Beta"""")
            assertEquals(HttpStatusCode.Conflict, post("master/$p/save", """"kode":"B2","nama":"Lain"""").status)
            // A blank code is rejected, and a code already in use conflicts instead of
            // overwriting.
            assertEquals(HttpStatusCode.BadRequest, post("master/$p/save", """"kode":" ","nama":"Kosong"""").status)
            // Searching for a must find both rows, since B2 is picked from this result.
            val items = get("master/$p?q=a").json().arr("items")
            assertEquals(50000.0, items.first { it["kode"] == "A1" }["saldo"]!!.toDouble(), p)
            post("master/$p/hapus", """"id":"${items.first { it["kode"] == "B2" }["id"]}"""")
            // The full list may also hold a row coded 000, which is removed before comparing.
            assertEquals(listOf("A1"), get("master/$p").json().arr("items").map { it["kode"] } - "000", p)
        }
        for (n in listOf("Budi", "Citra")) post("master/karyawan/save", """"nama":"$n","jabatan":"Kasir","gajiPokok":3000000""")
        for (n in listOf("Jahit", "Sablon")) post("master/rekanan/save", """"nama":"CV $n","jenisProses":"$n"""")
        // A partner with an empty name is refused.
        assertEquals(HttpStatusCode.BadRequest, post("master/rekanan/save", """"nama":""""").status)
        // Two staff rows are saved, and deleting one by id leaves only the other; the partner
        // search matches a lowercase fragment of the name.
        val staf = get("master/karyawan").json()
        assertEquals("2", staf["total"])
        post("master/karyawan/hapus", """"id":"${staf.arr("items").first { it["nama"] == "Budi" }["id"]}"""")
        assertEquals(listOf("Citra"), get("master/karyawan").json().arr("items").map { it["nama"] })
        assertEquals(listOf("CV Sablon"), get("master/rekanan?q=sab").json().arr("items").map { it["nama"] })
    }

    @Test
    fun `company and support masters keep their rows, EDC accounts, COA and PPOB prices`() = tokoUji {
        // Each row gives a master path, its key field, two key values and any extra JSON fields
        // that master needs; the extra fields start with a comma so they append to the body.
        val tabel = listOf(
            listOf("lokasi", "kode", "GD1", "GD2", ""), listOf("meja", "nomor", "M1", "M2", ",\"kapasitas\":4"),
            listOf("mekanik", "nama", "Andi", "Beni", ""), listOf("warranty", "kodeBarang", "W1", "W2", ",\"lamaGaransi\":12"),
            listOf("device", "deviceId", "D1", "D2", ",\"terminalId\":\"K9\""), listOf("users", "userId", "kasir1", "kasir2", ",\"userName\":\"Kasir\",\"password\":\"1\""),
            listOf("akses", "level", "Kasir", "Gudang", ",\"permissions\":\"[]\""), listOf("edc", "bank", "Jago", "Seabank", ""))
        for ((m, f, a, b, lain) in tabel) {
            // Each value is saved with its own suffix.
            for ((v, suf) in listOf(a to "2001", b to "2002")) {
                val r = post("master/$m/save", "\"$f\":\"$v\",\"suffix\":\"$suf\"$lain")
                assertEquals(HttpStatusCode.OK, r.status, "$m ${r.json()}")
            }
            // Some masters list a bare array and others an object with items, so both shapes are
            // read; rows are then narrowed to the two values saved here.
            suspend fun baris() = get("master/$m").json().let { if (it is JsonArray) it else it.arr("items") }.filter { it[f] in setOf(a, b) }
            val dua = baris()
            assertEquals(2, dua.size, m)
            // Deleting the first row by id must leave only the second.
            post("master/$m/hapus", """"id":"${dua.first { it[f] == a }["id"]}"""")
            assertEquals(listOf(b), baris().map { it[f] }, m)
        }
        assertEquals(HttpStatusCode.BadRequest, post("master/lokasi/save", """"kode":""""").status)
        post("master/coa/save", """"headerId":5101,"suffix":"1","nama":"Beban Listrik"""")
        post("master/coa/save", """"headerId":5101,"suffix":"2","nama":"Beban Air"""")
        // Account codes join the header and the suffix padded to four digits: header 5101 with
        // suffix 2 becomes 51010002.
        val coa = get("master/coa?q=Beban").json().arr("items").associate { it["kodeAkun"] to it["nama"] }
        assertEquals("Beban Air", coa["51010002"])
        // Saving an EDC row also adds an account, since searching the chart by this code finds the
        // second EDC row by its bank name.
        assertEquals("Seabank", get("master/coa?q=1111022002").json().arr("items").single()["nama"])
        assertEquals(HttpStatusCode.OK, post("master/perusahaan/save", """"naPer":"Toko Lama Baru","pkp":1,"ppnVal":11""").status)
        assertEquals("Toko Lama Baru", get("master/perusahaan").json().arr("items").single()["naPer"])
        // PPOB base prices are seeded straight through the DAO before markups are set on them.
        db().moPulPriceListDao().run {
            upsert(MoPulPriceListEntity("1", "TSEL10", nama = "Pulsa 10rb", tipe = "pulsa", pulsaPrice = 10200.0))
            upsert(MoPulPriceListEntity("2", "PLN20", nama = "Token 20rb", tipe = "pln", pulsaPrice = 20500.0))
        }
        // TETAP sets the selling price to the value, 12000; RUPIAH adds the value to the base
        // price, 20500 + 1500 = 22000; an unknown kind is refused.
        post("master/ppob/save", """"kode":"TSEL10","jenis":"TETAP","nilai":12000""")
        post("master/ppob/save", """"kode":"PLN20","jenis":"RUPIAH","nilai":1500""")
        assertEquals(HttpStatusCode.BadRequest, post("master/ppob/save", """"kode":"PLN20","jenis":"GRATIS","nilai":1""").status)
        val ppob = get("master/ppob").json().arr("items").associate { it["kode"] to it["hargaJual"]!!.toDouble() }
        assertEquals(mapOf<String?, Double>("TSEL10" to 12000.0, "PLN20" to 22000.0), ppob)
    }
}
