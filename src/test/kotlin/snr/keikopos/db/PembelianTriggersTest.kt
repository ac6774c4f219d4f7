/*
 * Runs a purchase through a fresh database file: the lines go into stock, payments are made
 * against the nota and the supplier, one payment is deleted, and then the purchase is voided. Each
 * step runs in its own immediate write transaction through tulis. State carries from one step to
 * the next, so the steps must keep their order.
 */
package snr.keikopos.db

import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.dao.applyHutangDeleteWithTriggers
import snr.keikopos.db.dao.applyHutangInsertWithTriggers
import snr.keikopos.db.dao.revertStockForBeliVoid
import snr.keikopos.db.dao.upsertBeliDetailsWithTriggers
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.HutangEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.entities.SupplierEntity

class PembelianTriggersTest {
    @Test
    fun `a purchase adds stock and debt, a payment against it lowers both the nota and the supplier balance`() = runBlocking {
        // A new temporary directory on every run means the database starts empty.
        val db = getDatabaseBuilder(Files.createTempDirectory("beli").resolve("keikopos.db").toString()).build()
        val stock = db.stockDao()
        val beli = db.beliDao()
        // Wraps each step in one writer connection and an immediate transaction.
        suspend fun tulis(blok: suspend () -> Unit) = db.useWriterConnection { tx -> tx.immediateTransaction { blok() } }
        suspend fun stokA() = stock.selectByKodeDanLokasi("A", "TK")!!
        suspend fun nota() = beli.selectHeadByNoTrx("B1")!!
        suspend fun supplier() = db.supplierDao().selectByKode("S1")!!

        // Starting stock: 10 at hpp 80.
        stock.upsert(StockEntity(id = "ATK", kode = "A", lokasi = "TK", hpp = 80.0, stok = 10.0))
        // The supplier starts with a balance of 1000, matching the nota.
        db.supplierDao().upsert(SupplierEntity(id = "S1", kode = "S1", saldoAwal = 0.0, kurangBayar = 1000.0, bayar = 0.0, saldo = 1000.0))
        beli.upsertHead(BeliHeadEntity(id = "B1", noTrx = "B1", tanggal = "2024-05-01 10:00:00", supplier = "S1", total = 1000.0, sisa = 1000.0, sisaFaktur = 1000.0, lunas = 0))
        val d = BeliDetailEntity(id = "B1-0", noTrx = "B1", kodeBarang = "A", lokasi = "TK", qty = 10.0, hpp = 100.0)

        // purchase: 10 in at 100, hpp averages (10 × 80 + 10 × 100) / 20
        tulis { upsertBeliDetailsWithTriggers(listOf(d), emptyList(), beli, stock) }
        assertEquals(20.0, stokA().stok)
        assertEquals(10.0, stokA().beli)
        // (10 × 80 + 10 × 100) / 20 = 90.
        assertEquals(90.0, stokA().hpp)
        assertEquals(1000.0, beli.sumSisaHutangBySupplier("S1"))

        // saving the same lines again (an edit) leaves stock and hpp as they were
        tulis { upsertBeliDetailsWithTriggers(listOf(d), beli.selectDetailsByNoTrx("B1"), beli, stock) }
        assertEquals(20.0, stokA().stok)
        assertEquals(90.0, stokA().hpp)

        // payment of 400 against the nota; pushing the same row again changes nothing
        val bayar = HutangEntity(id = "H1", noTrx = "HUT1", tanggal = "2024-05-02", supplier = "S1", beliId = "B1", bayar = 400.0)
        // Applying the same row twice leaves sumBayarPerFaktur at 400, not 800.
        repeat(2) { tulis { applyHutangInsertWithTriggers(listOf(bayar), db.hutangDao(), db.supplierDao(), beli) } }
        assertEquals(600.0, nota().sisaFaktur)
        assertEquals(0, nota().lunas)
        assertEquals(400.0, db.hutangDao().sumBayarPerFaktur("B1"))
        assertEquals(600.0, beli.sumSisaHutangBySupplier("S1"))
        assertEquals(600.0, supplier().saldo)
        assertEquals(400.0, supplier().bayar)

        // the rest settles the nota
        tulis { applyHutangInsertWithTriggers(listOf(bayar.copy(bayar = 1000.0)), db.hutangDao(), db.supplierDao(), beli) }
        assertEquals(0.0, nota().sisaFaktur)
        assertEquals(1, nota().lunas)
        assertEquals(0.0, supplier().saldo)

        // deleting the payment restores the debt
        tulis { applyHutangDeleteWithTriggers(listOf(bayar), db.hutangDao(), db.supplierDao(), beli) }
        assertEquals(1000.0, nota().sisaFaktur)
        assertEquals(1000.0, supplier().saldo)
        assertEquals(0.0, db.hutangDao().sumBayarPerFaktur("B1"))

        // voiding the purchase takes its qty and its weight in the hpp back out of stock
        tulis { revertStockForBeliVoid(beli.selectDetailsByNoTrxAktif("B1"), stock) }
        assertEquals(10.0, stokA().stok)
        assertEquals(0.0, stokA().beli)
        assertEquals(80.0, stokA().hpp)
        db.close()
    }
}
