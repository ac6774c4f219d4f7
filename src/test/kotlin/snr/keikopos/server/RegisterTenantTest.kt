/*
 * Registers a tenant straight through RegistryService in a temporary directory, without the HTTP
 * server. It checks both the registry row and the seed data written to the new tenant database.
 * The email is stored trimmed and lowercased, can be found in any letter case, and decides the
 * folder holding keikopos.db. Two emails that differ only by a dot and an underscore must end up
 * with different database paths.
 */
package snr.keikopos.server

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import snr.keikopos.models.UsersMasterModel

class RegisterTenantTest {
    @Test
    fun `registering a tenant writes its registry row and seeds its database`() = runBlocking {
        val dir = Files.createTempDirectory("registry").toFile()
        val service = RegistryService(dir)
        // The email is padded with spaces. It is stored trimmed and found below by an uppercase
        // lookup.
        service.registerTenant(
            UsersMasterModel(uid = "U1", email = " toko@contoh.id ", password = "rahasia", perusahaanNama = "Toko Uji", isPkp = true),
            null,
            "FARMASI",
        )

        val master = assertNotNull(service.getByEmail("TOKO@contoh.id"))
        assertEquals("toko@contoh.id", master.email)
        assertEquals(File(dir, "toko_contoh_id/keikopos.db").absolutePath, master.dbPath)

        val db = assertNotNull(service.getTenantDb("toko@contoh.id"))
        val admin = assertNotNull(db.userDao().validateUser("admin", "admin"))
        // Seeded ids are prefixed with the uid: U1 plus admin here, and U1 plus TK for the default
        // location.
        assertEquals("U1admin", admin.id)
        assertEquals("Admin", admin.level)
        assertNotNull(db.lokasiDao().selectById("U1TK"))
        assertEquals(1, db.jenisDao().selectAllList().size)
        // 7 EDC accounts, 16 cost accounts and 1 jenis row are seeded.
        assertEquals(7, db.edcDao().selectAllList().size)
        assertEquals("Mandiri", db.edcDao().selectByNoAccount("1111021002")?.bank)
        assertEquals(16, db.biayaDao().selectAllList().size)
        assertEquals("Biaya Point", db.biayaDao().selectByKode("5511011007")?.nama)
        val akses = assertNotNull(db.hakAksesDao().getHakAksesByLevel("Admin"))
        assertTrue("Barang" in Json.decodeFromString<List<String>>(akses.permissions.orEmpty()))
        // The general customer and the reserved supplier both use code 000, and the customer
        // starts with a balance of 0.
        val umum = assertNotNull(db.customerDao().selectByKode("000"))
        assertEquals("NON MEMBER", umum.nama)
        assertEquals(0.0, umum.saldo)
        assertEquals("RESERVED", db.supplierDao().selectByKode("000")?.nama)
        val toko = assertNotNull(db.perusahaanDao().getPerusahaan())
        assertEquals("Toko Uji", toko.naPer)
        // isPkp=true is stored as pkp 1.
        assertEquals(1, toko.pkp)
        assertEquals("FARMASI", toko.tipeUsaha)
        service.closeTenantDb("toko@contoh.id")
        // Emails that differ only by a dot and an underscore keep separate databases.
        for (email in listOf("toko.uji@contoh.id", "toko_uji@contoh.id"))
            service.registerTenant(UsersMasterModel(uid = email, email = email, password = "rahasia"), null)
        assertNotEquals(service.getByEmail("toko.uji@contoh.id")?.dbPath, service.getByEmail("toko_uji@contoh.id")?.dbPath)
    }
}
