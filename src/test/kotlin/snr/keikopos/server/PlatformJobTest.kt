/*
 * Exercises the platform endpoints that sit outside a tenant's data: OTP registration and password
 * reset, licence refresh and subscriptions, renewal approval, the admin panel's tenant and device
 * management, and support access for listed super admins. The top-level helpers let a test index a
 * response as element[key] or element[i], read a primitive with s, take an array's size with n and
 * collect rows into a set of emails. hariLagi turns a returned expiry into a number of days from
 * today. Admin-only calls pass the ADMIN token, and public calls pass null.
 */
package snr.keikopos.server

import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpStatusCode
import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import snr.keikopos.models.UsersMasterModel

private const val ADMIN = "admin-uji" // KEIKOPOS_ADMIN_TOKEN of the test run

/**
 * getValue throws on a missing key, so a field absent from a response fails the test where it is
 * read.
 */
private operator fun JsonElement.get(k: String): JsonElement = jsonObject.getValue(k)
private operator fun JsonElement.get(i: Int): JsonElement = jsonArray[i]
private val JsonElement.s: String get() = jsonPrimitive.content
private val JsonElement.n: Int get() = jsonArray.size
/**
 * Comparing sets ignores the order of the listed rows.
 */
private fun JsonElement.emails(): Set<String> = jsonArray.map { it["email"].s }.toSet()

/** Days from today to the date that [teks] starts with. */
private fun hariLagi(teks: String) = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(teks.take(10)))

/**
 * The null last argument sends the login with no token.
 */
private suspend fun TokoUji.login(email: String, password: String): HttpResponse =
    kirim(Post, "/api/auth/login", """{"email":"$email","password":"$password"}""", null)

class PlatformJobTest {

    @Test
    fun `a new shop registers with an emailed OTP and logs in from a device`() = tokoUji {
        val baru = "baru@contoh.id"
        nomorWa()
        val kirimOtp = kirim(Post, "/api/registry/send-otp", """{"email":"$baru","phone":"08110001"}""", null)
        assertEquals("true", kirimOtp.json()["status"].s)
        val kode = kodeOtp(baru)
        // a registered account's code goes by WhatsApp to its own phone only
        assertEquals("true", kirim(Post, "/api/registry/send-otp", """{"email":"$EMAIL_UJI","phone":"08990001"}""", null).json()["status"].s)
        kodeOtp(EMAIL_UJI)
        assertEquals(listOf("08110001"), nomorWa().filter { it == "08110001" || it == "08990001" })
        // A wrong code is rejected with 400 before the real code is tried.
        assertEquals(HttpStatusCode.BadRequest, kirim(Post, "/api/registry/verify-otp", """{"email":"$baru","code":"000000"}""", null).status)
        // A verified code returns a registration ticket and reports whether the email is already
        // registered. Here it is false because the shop is new.
        val tiket = kirim(Post, "/api/registry/verify-otp", """{"email":"$baru","code":"$kode"}""", null).json()
        assertEquals("false", tiket["emailTerdaftar"].s)
        val daftar = kirim(Post, "/api/registry/register-with-otp",
            """{"email":"$baru","password":"sandi9","nama":"Budi","registrationTicket":"${tiket["registrationTicket"].s}","perusahaanNama":"Toko Baru"}""", null)
        assertEquals(HttpStatusCode.OK, daftar.status)
        // A range of 29 to 30 is accepted because the expiry is measured against today's date, and
        // a day boundary can fall between the server's stamp and this check.
        assertTrue(hariLagi(daftar.json()["expired"].s) in 29L..30L, "30-day trial")
        // Registration creates the new tenant's database file in its own folder under dir.
        assertTrue(File(dir, "baru_contoh_id/keikopos.db").isFile)

        // Logging in returns the master record, the company list and a token.
        val masuk = login(baru, "sandi9").json()
        assertEquals("true", masuk["ok"].s)
        assertEquals("Budi", masuk["master"]["nama"].s)
        assertEquals("Toko Baru", masuk["perusahaan"][0]["naPer"].s)
        assertEquals("", masuk["master"]["licenseToken"].s, "no licence without the operator key")
        // The login token opens the new tenant's own API, where the seeded user is admin.
        val users = kirim(Get, "/$baru/api/users", token = masuk["token"].s).json()
        assertEquals("admin", users[0]["userName"].s)
        // the fixture shop logs in too, with its own users
        assertEquals("Toko Uji", login(EMAIL_UJI, "rahasia").json()["perusahaan"][0]["naPer"].s)
    }

    @Test
    fun `a device password is reset with an emailed OTP`() = tokoUji {
        assertEquals(HttpStatusCode.OK, login(EMAIL_UJI, "rahasia").status)
        // An email with no account gets 404, not a silent success.
        assertEquals(HttpStatusCode.NotFound, kirim(Post, "/api/auth/reset-password-request", """{"email":"asing@contoh.id"}""", null).status)
        nomorWa()
        assertEquals("true", kirim(Post, "/api/auth/reset-password-request", """{"email":"$EMAIL_UJI","phone":"08990002"}""", null).json()["status"].s)
        assertTrue("08990002" !in nomorWa(), "the code goes to the account's own phone only")
        // After the reset the old password fails with 401 and the new one logs in.
        val reset = kirim(Post, "/api/auth/reset-password", """{"email":"$EMAIL_UJI","code":"${kodeOtp(EMAIL_UJI)}","newPassword":"baru123"}""", null)
        assertEquals(HttpStatusCode.OK, reset.status)
        assertEquals(HttpStatusCode.Unauthorized, login(EMAIL_UJI, "rahasia").status)
        assertEquals("true", login(EMAIL_UJI, "baru123").json()["ok"].s)
    }

    @Test
    fun `licence refresh and seeding a master give nothing without the operator key, subscriptions only the admin sets`() = tokoUji {
        // The account's email is echoed back with an empty licence token.
        val segar = kirim(Post, "/api/auth/license/refresh", """{"email":"$EMAIL_UJI"}""", null).json()
        assertEquals(EMAIL_UJI, segar["email"].s)
        assertEquals("", segar["licenseToken"].s)
        // Refresh for an email with no account is 404.
        assertEquals(HttpStatusCode.NotFound, kirim(Post, "/api/auth/license/refresh", """{"email":"asing@contoh.id"}""", null).status)
        val langganan = """{"email":"$EMAIL_UJI","type":"Basic","expired":"2099-01-01"}"""
        // Setting a subscription needs the admin token. With no token the result is 401, and with
        // ADMIN the new type is returned.
        assertEquals(HttpStatusCode.Unauthorized, kirim(Post, "/api/auth/subscription", langganan, null).status)
        assertEquals("Basic", kirim(Post, "/api/auth/subscription", langganan, ADMIN).json()["type"].s)
        val palsu = "v1.eyJlbWFpbCI6ImxhaW5AY29udG9oLmlkIiwidWlkIjoiTCIsInR5cGUiOiJFbnRlcnByaXNlIiwiZXhwaXJlZCI6IjIwOTktMDEtMDEifQ.AAAA"
        // The server refuses to seed a master from this licence token and answers 400. The
        // following lookup shows that no registry row was created for that address.
        val seed = kirim(Post, "/api/auth/seed-master", """{"email":"lain@contoh.id","licenseToken":"$palsu"}""", null)
        assertEquals(HttpStatusCode.BadRequest, seed.status)
        assertEquals(HttpStatusCode.NotFound, kirim(Get, "/api/registry/users-master/lain@contoh.id").status)
    }

    @Test
    fun `renewal requests are approved or rejected by the admin and reach the registry`() = tokoUji {
        // Builds a renewal request. durasi and total are sent as JSON strings.
        fun minta(tier: String, durasi: Int, total: Int) =
            """{"email":"$EMAIL_UJI","tier":"$tier","durasi":"$durasi","total":"$total","bukti":"tf.jpg"}"""
        val a = kirim(Post, "/api/renewal/request", minta("Basic", 30, 150000), null).json()["id"].s
        val b = kirim(Post, "/api/renewal/request", minta("Enterprise", 365, 1000000), null).json()["id"].s
        // The status route needs no token and lists both pending requests for the email.
        assertEquals(2, kirim(Get, "/api/renewal/status/$EMAIL_UJI", token = null).json().n)
        // The full request list is admin-only.
        assertEquals(HttpStatusCode.Unauthorized, kirim(Get, "/api/renewal/requests").status)
        assertEquals(2, kirim(Get, "/api/renewal/requests?status=pending", token = ADMIN).json().n)

        // One millisecond earlier than the approval, so the registry delta query below still
        // returns the master row stamped during it.
        val sebelum = System.currentTimeMillis() - 1
        assertEquals(HttpStatusCode.OK, kirim(Post, "/api/renewal/approve/$a", token = ADMIN).status)
        assertEquals(HttpStatusCode.OK, kirim(Post, "/api/renewal/reject/$b", token = ADMIN).status)
        // A request that has already been rejected cannot then be approved.
        assertEquals(HttpStatusCode.BadRequest, kirim(Post, "/api/renewal/approve/$b", token = ADMIN).status)
        val stat = kirim(Get, "/api/renewal/stats", token = ADMIN).json()
        // 2 in total, none pending, 1 approved and 1 rejected. Only the approved 150000 counts
        // towards nilaiApproved.
        assertEquals(listOf("2", "0", "1", "1"), listOf("total", "pending", "approved", "rejected").map { stat[it].s })
        assertEquals(150000.0, stat["nilaiApproved"].s.toDouble())

        // Of all masters, only this tenant's changed after sebelum.
        val berubah = kirim(Get, "/api/registry/users-master?lastVersion=$sebelum").json()
        assertEquals(setOf(EMAIL_UJI), berubah.emails())
        val master = kirim(Get, "/api/registry/users-master/$EMAIL_UJI").json()
        assertEquals("Basic", master["type"].s)
        assertTrue(hariLagi(master["expired"].s) in 29L..30L) // 30 days from approval
    }

    @Test
    fun `the admin panel lists tenants and deletes one with its data`() = tokoUji {
        // A second tenant is registered directly through the service, and its database handle is
        // then closed.
        RegistryService(dir).run {
            registerTenant(UsersMasterModel(uid = "U2", email = "kedua@contoh.id", password = "x"), null, "RETAIL")
            closeTenantDb("kedua@contoh.id")
        }
        assertEquals(HttpStatusCode.Unauthorized, kirim(Get, "/api/admin/cek", token = "salah").status)
        assertEquals("success", kirim(Get, "/api/admin/cek", token = ADMIN).json()["status"].s)
        // The admin tenant list holds both registered emails.
        assertEquals(setOf(EMAIL_UJI, "kedua@contoh.id"), kirim(Get, "/api/admin/tenants", token = ADMIN).json().emails())
        // A tenant with no data reports jumlah 0.
        assertEquals("0", kirim(Get, "/kedua@contoh.id/status").json()["jumlah"].s)

        // Deleting removes the tenant's folder and registry entry, and its status route turns to
        // 404, while the fixture tenant stays.
        val hapus = kirim(Post, "/api/admin/tenant/hapus", """{"email":"kedua@contoh.id"}""", ADMIN)
        assertEquals(HttpStatusCode.OK, hapus.status)
        assertFalse(File(dir, "kedua_contoh_id").exists())
        assertEquals(setOf(EMAIL_UJI), kirim(Get, "/api/admin/tenants", token = ADMIN).json().emails())
        assertEquals(HttpStatusCode.NotFound, kirim(Get, "/kedua@contoh.id/status").status)
        assertEquals(EMAIL_UJI, kirim(Get, "/$EMAIL_UJI/status").json()["email"].s)
        // an email in other letter case deletes the registry row too
        RegistryService(dir).run { registerTenant(UsersMasterModel(uid = "U3", email = "ketiga@contoh.id", password = "x"), null, "RETAIL"); closeTenantDb("ketiga@contoh.id") }
        assertEquals(HttpStatusCode.OK, kirim(Post, "/api/admin/tenant/hapus", """{"email":"Ketiga@contoh.id"}""", ADMIN).status)
        assertEquals(setOf(EMAIL_UJI), kirim(Get, "/api/admin/tenants", token = ADMIN).json().emails())
    }

    @Test
    fun `a listed super admin gets a support token that opens every tenant until delisted`() = tokoUji {
        // Entries in the list file are matched regardless of letter case, so the uppercase entry
        // still lists the fixture's email.
        val daftar = File(dir, "superadmin.txt").apply { writeText("# support\nTOKO@contoh.id\ndukungan@contoh.id\n") }
        val admins = kirim(Get, "/api/admin/superadmin", token = ADMIN).json()["admins"].jsonArray.map { it.s }
        assertTrue(admins.containsAll(listOf(EMAIL_UJI, "dukungan@contoh.id")))
        // A wrong password gets no support token.
        assertEquals(HttpStatusCode.Unauthorized, kirim(Post, "/api/auth/support/login", """{"email":"$EMAIL_UJI","password":"salah"}""", null).status)

        // The support login returns a token together with the tenants it may open, which here is
        // only the fixture.
        val masuk = kirim(Post, "/api/auth/support/login", """{"email":"$EMAIL_UJI","password":"rahasia"}""", null).json()
        val token = masuk["supportToken"].s
        assertEquals(setOf(EMAIL_UJI), masuk["tenants"].emails())
        val akses = kirim(Post, "/api/auth/support/access", """{"supportToken":"$token"}""", null).json()
        assertEquals("true", akses["success"].s)
        assertEquals(setOf(EMAIL_UJI), akses["tenants"].emails())
        // The support token works as a bearer token on the tenant's own API.
        assertEquals("admin", kirim(Get, "/$EMAIL_UJI/api/users", token = token).json()[0]["userName"].s)

        // The file is rewritten without the fixture's email. The token issued earlier is then
        // refused on its next use, for both access and tenant calls.
        daftar.writeText("dukungan@contoh.id\n")
        assertEquals(HttpStatusCode.Unauthorized, kirim(Post, "/api/auth/support/access", """{"supportToken":"$token"}""", null).status)
        assertEquals(HttpStatusCode.Unauthorized, kirim(Get, "/$EMAIL_UJI/api/users", token = token).status)
    }

    @Test
    fun `device binding stops at the tier limit until the admin revokes a device`() = tokoUji {
        // Each index gives a device distinct ids. Calling with the same index and a new name
        // re-binds that device.
        fun alat(i: Int, nama: String = "Kasir $i") =
            """{"id":"D$i","deviceId":"dev$i","terminalId":"T$i","deviceName":"$nama","hardwareId":"hw$i","isAuthorized":true}"""
        // The first three devices bind. The fourth is Forbidden, and the body reports maxDevices 3
        // and activeCount 3.
        for (i in 1..3) assertEquals(HttpStatusCode.OK, api(Post, "BoundedDevice", alat(i)).status)
        val tolak = api(Post, "BoundedDevice", alat(4))
        assertEquals(HttpStatusCode.Forbidden, tolak.status)
        assertEquals(listOf("3", "3"), tolak.json().let { listOf(it["maxDevices"].s, it["activeCount"].s) })
        // Re-binding an existing device does not count against the limit, and it updates the
        // stored name.
        assertEquals(HttpStatusCode.OK, api(Post, "BoundedDevice", alat(2, "Kasir Depan")).status) // re-bind
        assertEquals("Kasir Depan", api(Get, "BoundedDevice/Terminal/T2").json()["deviceName"].s)
        // Returns true as text because hw3 is bound.
        assertEquals("true", api(Get, "BoundedDevice/Hardware/hw3/Count").json().s)
        // A device id that was never bound gives 404.
        assertEquals(HttpStatusCode.NotFound, api(Get, "BoundedDevice/Device/dev9").status)

        // The admin view shows the same count and limit for the tenant.
        val admin = kirim(Get, "/api/admin/devices?email=$EMAIL_UJI", token = ADMIN).json()["tenants"][0]
        assertEquals(listOf("3", "3"), listOf(admin["activeCount"].s, admin["maxDevices"].s))
        // Revoking dev1 leaves 2 active devices, which frees the slot device 4 takes next. The
        // list is then T2, T3 and T4.
        val cabut = kirim(Post, "/api/admin/devices/revoke", """{"email":"$EMAIL_UJI","deviceId":"dev1"}""", ADMIN)
        assertEquals("2", cabut.json()["activeCount"].s)
        assertEquals(HttpStatusCode.OK, api(Post, "BoundedDevice", alat(4)).status)
        assertEquals("3", api(Get, "BoundedDevice/CountActive").json().s)
        assertEquals(listOf("T2", "T3", "T4"), api(Get, "BoundedDevice").json().jsonArray.map { it["terminalId"].s })
        // revoking all removes every device, as revoking one does
        assertEquals("0", kirim(Post, "/api/admin/devices/revoke-all", """{"email":"$EMAIL_UJI"}""", ADMIN).json()["activeCount"].s)
        // After revoke-all, a lookup of dev2 is 404 rather than returning an inactive row.
        assertEquals(HttpStatusCode.NotFound, api(Get, "BoundedDevice/Device/dev2").status)
    }
}
