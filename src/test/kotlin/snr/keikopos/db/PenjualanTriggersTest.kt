/*
 * Runs a sale through a fresh database file: the lines take stock per location, an edit is saved
 * against the stored lines, and a void returns the stock.
 */
package snr.keikopos.db

import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.dao.revertStockForJualVoid
import snr.keikopos.db.dao.upsertJualDetailsWithTriggers
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.StockEntity

class PenjualanTriggersTest {
    @Test
    fun `a sale takes its qty out of stock, an edit replaces it and a void returns it`() = runBlocking {
        val db = getDatabaseBuilder(Files.createTempDirectory("jual").resolve("keikopos.db").toString()).build()
        val stock = db.stockDao()
        val jual = db.jualDao()
        suspend fun stok(lokasi: String) = stock.selectByKodeDanLokasi("B1", lokasi)?.stok
        suspend fun simpan(baru: List<JualDetailEntity>, lama: List<JualDetailEntity>) = db.useWriterConnection { tx ->
            tx.immediateTransaction {
                upsertJualDetailsWithTriggers(baru, lama, jual, stock, db.barangDao(), db.barangUnitDao())
            }
        }
        // Only the TK row exists; the GD line creates its own row.
        stock.upsert(StockEntity(id = "B1TK", kode = "B1", lokasi = "TK", hpp = 100.0, stok = 10.0))
        val d1 = JualDetailEntity(id = "J1-0", noTrx = "J1", kodeBarang = "B1", qty = 3.0, lokasi = "TK")
        // A second line with idx 1 at location GD, so GD goes to -2.
        val d2 = JualDetailEntity(id = "J1-1", noTrx = "J1", idx = 1, kodeBarang = "B1", qty = 2.0, lokasi = "GD")

        simpan(listOf(d1, d2), emptyList())
        assertEquals(7.0, stok("TK"))
        assertEquals(-2.0, stok("GD"))
        assertEquals(3.0, stock.selectByKodeDanLokasi("B1", "TK")?.jual)

        // edit: the GD line goes, the TK line becomes 4
        simpan(listOf(d1.copy(qty = 4.0)), jual.selectDetailsByNoTrx("J1"))
        // 10 - 4 = 6.
        assertEquals(6.0, stok("TK"))
        assertEquals(0.0, stok("GD"))
        assertEquals(listOf("J1-0"), jual.selectDetailsByNoTrx("J1").map { it.id })

        // void: the live lines return to stock
        revertStockForJualVoid(jual.selectDetailsByNoTrx("J1"), stock)
        assertEquals(10.0, stok("TK"))
        assertEquals(0.0, stock.selectByKodeDanLokasi("B1", "TK")?.jual)
        db.close()
    }
}
