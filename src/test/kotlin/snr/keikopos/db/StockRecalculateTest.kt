/*
 * Checks that recalculateStockForBarang rebuilds a drifted stock row from opening stock and live
 * purchase and sale details, and reports both the earlier value and whether anything changed. It
 * then checks that syncStockFromVariants sets the stock of an item from the total of its variants:
 * the stock held at other locations is taken off and the rest goes to the TK row.
 */
package snr.keikopos.db

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.dao.recalculateStockForBarang
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.StockEntity

class StockRecalculateTest {
    @Test
    fun `recalculation rebuilds stock from opening stock and live documents, variants set the stock of their item`() = runBlocking {
        val db = getDatabaseBuilder(Files.createTempDirectory("stok").resolve("keikopos.db").toString()).build()
        val stock = db.stockDao()
        // stored stock drifted to 99; documents say opening 5 + bought 10 - sold 3 (a voided sale of 4 does not count)
        stock.upsert(StockEntity(id = "ATK", kode = "A", lokasi = "TK", hpp = 100.0, awal = 5.0, stok = 99.0))
        // Purchase B1 adds 10 units of A at TK; it is the only purchase, so beli must come out as
        // 10.
        db.beliDao().upsertHead(BeliHeadEntity(id = "B1", noTrx = "B1", tanggal = "2024-05-01"))
        db.beliDao().upsertDetails(listOf(BeliDetailEntity(id = "B1-0", noTrx = "B1", kodeBarang = "A", lokasi = "TK", qty = 10.0)))
        db.jualDao().upsertHead(JualHeadEntity(id = "J1", noTrx = "J1", tanggal = "2024-05-02"))
        db.jualDao().upsertHead(JualHeadEntity(id = "J2", noTrx = "J2", tanggal = "2024-05-02", isDeleted = 1))
        // J1's detail has an empty lokasi yet is expected to count against TK (jual 3), while J2's
        // detail names TK but its head is deleted, so its 4 units are left out.
        db.jualDao().upsertDetails(
            listOf(
                JualDetailEntity(id = "J1-0", noTrx = "J1", kodeBarang = "A", lokasi = "", qty = 3.0),
                JualDetailEntity(id = "J2-0", noTrx = "J2", kodeBarang = "A", lokasi = "TK", qty = 4.0),
            ),
        )

        val hasil = recalculateStockForBarang("A", db)
        val a = stock.selectByKodeDanLokasi("A", "TK")!!
        assertEquals("RECALCULATED", hasil.action)
        // stokSebelum reports the drifted value 99 from before the rebuild.
        assertEquals(99.0, hasil.stokSebelum)
        // Opening 5 + bought 10 - sold 3 = 12.
        assertEquals(12.0, a.stok)
        assertEquals(10.0, a.beli)
        assertEquals(3.0, a.jual)
        // Stock value is 12 units at hpp 100 = 1,200.
        assertEquals(1200.0, a.stokVal)
        // Run again on a row that now matches its documents, nothing changes, and the action is
        // NO_ACTION.
        assertEquals("NO_ACTION", recalculateStockForBarang("A", db).action)

        // variant stock 4 + 6 = 10 in total; 3 sit in the warehouse, so the shop row holds 7
        stock.upsert(StockEntity(id = "VTK", kode = "V", lokasi = "TK", stok = 1.0))
        stock.upsert(StockEntity(id = "VGD", kode = "V", lokasi = "GD", stok = 3.0))
        db.barangVarianDao().upsert(listOf(BarangVarianEntity(id = "V1", kodeBarang = "V", stok = 4.0), BarangVarianEntity(id = "V2", kodeBarang = "V", stok = 6.0)))
        // Variants total 4 + 6 = 10 and GD holds 3, so TK is overwritten from 1 to 7 while GD
        // keeps 3.
        syncStockFromVariants("V", stock, db.barangVarianDao())
        assertEquals(7.0, stock.selectByKodeDanLokasi("V", "TK")!!.stok)
        assertEquals(3.0, stock.selectByKodeDanLokasi("V", "GD")!!.stok)
        db.close()
    }
}
