/*
 * Checks per-day recipe numbering and per-tenant counting of active devices. Each call to tenant()
 * opens its own database, so two databases stand for two tenants that share nothing.
 */
package snr.keikopos.db

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.dao.nomorResepBerikutnya
import snr.keikopos.db.entities.BoundedDeviceEntity
import snr.keikopos.db.entities.ResepHeadEntity

class SektorTest {
    /**
     * Every call makes a new temporary directory, so a and b never see each other's rows.
     */
    private fun tenant() = getDatabaseBuilder(Files.createTempDirectory("docs").resolve("keikopos.db").toString()).build()

    @Test
    fun `recipe numbers continue per day and active devices are counted per tenant`() = runBlocking {
        val a = tenant()
        val b = tenant()
        assertEquals("R20240105-0001", nomorResepBerikutnya(a.resepHeadDao(), "20240105"))
        // The stored recipe is soft-deleted, yet its number 0009 still moves the sequence on to
        // 0010.
        a.resepHeadDao().upsert(ResepHeadEntity(id = "r1", noResep = "R20240105-0009", isDeleted = 1))
        assertEquals("R20240105-0010", nomorResepBerikutnya(a.resepHeadDao(), "20240105"))
        // A different day has no numbers yet, so it starts again from 0001.
        assertEquals("R20240106-0001", nomorResepBerikutnya(a.resepHeadDao(), "20240106"))

        val dao = a.boundedDeviceDao()
        dao.upsert(BoundedDeviceEntity(id = "1", deviceId = "d1", terminalId = "K1", isAuthorized = 1))
        dao.upsert(BoundedDeviceEntity(id = "2", deviceId = "d2", terminalId = "K2", isAuthorized = 1, status = 1))
        dao.upsert(BoundedDeviceEntity(id = "3", deviceId = "d3", terminalId = "K3", isAuthorized = 1, isDeleted = 1))
        dao.upsert(BoundedDeviceEntity(id = "4", deviceId = "d4", terminalId = "K4"))
        b.boundedDeviceDao().upsert(BoundedDeviceEntity(id = "1", deviceId = "x1", terminalId = "K1", isAuthorized = 1))
        b.boundedDeviceDao().upsert(BoundedDeviceEntity(id = "2", deviceId = "x2", terminalId = "K2", isAuthorized = 1))
        // Only device 1 counts in a: device 2 has status 1, device 3 is deleted and device 4 is
        // not authorized.
        assertEquals(1, dao.countActive())
        // Tenant b reuses the ids and terminal ids of a, yet its count covers only its own two
        // rows.
        assertEquals(2, b.boundedDeviceDao().countActive())
        a.close()
        b.close()
    }
}
