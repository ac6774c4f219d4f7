/*
 * Checks the sync change feed and the check of party balances against their notas.
 * pastikanObjekLedgerStok runs right after the database is built and before the writes the feed
 * must record. A cursor taken from seqSentuhanSyncMaksimum marks a point; bacaSentuhanSyncSejak
 * then returns only touches after it, each with its entity name and seq. cekSaldoVsNota compares
 * each customer's saldo with the target from its open notas. terapkanKoreksiSaldoNota applies the
 * chosen direction, and that write shows up on the feed as well.
 */
package snr.keikopos.db.maintenance

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.getDatabaseBuilder

class PerawatanTest {
    @Test
    fun `the change feed sees a write after the cursor only, and the balance check finds a customer balance that differs from its notas`() = runBlocking {
        val db = getDatabaseBuilder(Files.createTempDirectory("perawatan").resolve("keikopos.db").toString()).build()
        pastikanObjekLedgerStok(db)
        db.customerDao().upsert(CustomerEntity(id = "C1", kode = "C1", nama = "Ani", saldoAwal = 0.0, saldo = 0.0))

        // a nota written after the cursor is seen on its channel; from the newest seq nothing is
        val kursor = seqSentuhanSyncMaksimum(db)
        // Reading from the newest seq returns nothing, so the cursor is exclusive.
        assertTrue(bacaSentuhanSyncSejak(db, kursor).isEmpty())
        db.jualDao().upsertHead(
            JualHeadEntity(id = "J1", noTrx = "J1", tanggal = "2024-05-01 10:00:00", customer = "C1", total = 500.0, sisa = 500.0, sisaFaktur = 500.0)
        )
        val sentuhan = bacaSentuhanSyncSejak(db, kursor)
        assertEquals(listOf("JualHead"), sentuhan.map { it.entity })
        // The nota's touch carries the new highest seq, so its seq can serve as the next cursor.
        assertEquals(seqSentuhanSyncMaksimum(db), sentuhan.single().seq)
        assertTrue(bacaSentuhanSyncSejak(db, sentuhan.single().seq).isEmpty())

        // the customer's balance is 0 while its nota still owes 500
        val cek = cekSaldoVsNota(db, PihakSaldoNota.CUSTOMER, 10)
        // One customer checked and one differing: saldo 0 against the 500 still open on J1.
        assertEquals(1, cek.diperiksa)
        assertEquals(1, cek.berbeda)
        val baris = cek.baris.single()
        assertEquals("C1", baris.kode)
        assertEquals(0.0, baris.saldo)
        assertEquals(500.0, baris.targetNota)
        // A null kasusDitolak marks this row as one the correction may apply.
        assertEquals(null, baris.kasusDitolak)

        // following the notas corrects it, and the feed carries the corrected customer
        val kursor2 = seqSentuhanSyncMaksimum(db)
        // IKUTI_NOTA moves the saldo to the nota target of 500, and diterapkan counts the one row
        // changed.
        assertEquals(1, terapkanKoreksiSaldoNota(db, listOf(PilihanKoreksiSaldoNota(baris, ArahKoreksiSaldo.IKUTI_NOTA))).diterapkan)
        assertEquals(0, cekSaldoVsNota(db, PihakSaldoNota.CUSTOMER, 10).berbeda)
        // Only the customer appears after the second cursor; the correction does not rewrite the
        // nota.
        assertEquals(listOf("Customer"), bacaSentuhanSyncSejak(db, kursor2).map { it.entity })
        db.close()
    }
}
