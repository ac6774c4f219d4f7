/*
 * Checks the helpers that apply stock transfers and stock opnames to the stock table. A transfer
 * takes its quantity from the origin location and adds it to the destination, creating the
 * destination row when there is none. The same document pushed again changes nothing. Passing the
 * stored details marked deleted as the new details, with the stored ones as old, moves the stock
 * back. An opname adds its selisih once. Passing it in the second list reverses that change and
 * soft-deletes the opname row.
 */
package snr.keikopos.db

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.dao.trTransferStock_AllInOne
import snr.keikopos.db.dao.upsertStockOpnamesWithTriggers
import snr.keikopos.db.dao.upsertTransferStockWithTriggers
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.entities.StockOpnameEntity
import snr.keikopos.db.entities.TransferStockDetailEntity
import snr.keikopos.db.entities.TransferStockHeadEntity

class StockDocumentTriggersTest {
    @Test
    fun `transfer moves stock between locations and opname adds its difference`() = runBlocking {
        val db = getDatabaseBuilder(Files.createTempDirectory("docs").resolve("keikopos.db").toString()).build()
        val stock = db.stockDao()
        // A local helper for B1's stock at one location; it gives null when that location has no
        // row.
        suspend fun stok(lokasi: String) = stock.selectByKodeDanLokasi("B1", lokasi)?.stok
        stock.upsert(StockEntity(id = "B1TK", kode = "B1", lokasi = "TK", hpp = 100.0, stok = 10.0))

        val head = TransferStockHeadEntity(id = "T1", noTrx = "T1", tanggal = "2024-01-05 10:00:00", lokasiAsal = "TK", lokasiTujuan = "GD")
        val baris = TransferStockDetailEntity(id = "T1-1", kodeBarang = "B1", qty = 4.0, hpp = 100.0)
        upsertTransferStockWithTriggers(head, listOf(baris), db.transferStockDao(), stock)
        assertEquals(6.0, stok("TK"))
        // No GD row was ever upserted, so the transfer itself must create it with 4.
        assertEquals(4.0, stok("GD"))

        // a repeated push of the same document changes nothing; deleting it reverts the move
        upsertTransferStockWithTriggers(head, listOf(baris), db.transferStockDao(), stock)
        assertEquals(6.0, stok("TK"))
        val tersimpan = db.transferStockDao().selectDetailsByNoTrx("T1")
        // The stored details are given as old and a deleted copy as new, so the helper works from
        // the difference: 4 once moved, none now, and 4 goes back from GD to TK.
        trTransferStock_AllInOne(details = tersimpan.map { it.copy(isDeleted = 1) }, oldDetails = tersimpan, dao = stock)
        assertEquals(10.0, stok("TK"))
        assertEquals(0.0, stok("GD"))

        val opname = StockOpnameEntity(id = "O1", noTrx = "O1", kodeBarang = "B1", lokasi = "TK", sebelum = 10.0, sekarang = 7.0, selisih = -3.0)
        upsertStockOpnamesWithTriggers(listOf(opname), emptyList(), db.stockOpnameDao(), stock)
        // The second identical upsert does not apply -3 again, so stock is 10 - 3 = 7 and not 4.
        upsertStockOpnamesWithTriggers(listOf(opname), emptyList(), db.stockOpnameDao(), stock)
        assertEquals(7.0, stok("TK"))
        // An opname in the second list is undone: its -3 is reversed to give 10, and the row stays
        // stored with isDeleted set.
        upsertStockOpnamesWithTriggers(emptyList(), listOf(opname), db.stockOpnameDao(), stock)
        assertEquals(10.0, stok("TK"))
        assertEquals(1, db.stockOpnameDao().selectById("O1")?.isDeleted)
        db.close()
    }
}
