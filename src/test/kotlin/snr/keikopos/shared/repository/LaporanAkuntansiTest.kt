/*
 * Builds a small chart of accounts in a temporary database, loads three journals the way synced
 * JSON arrives, voids one, and reads back the balance sheet, profit and loss, and cash flow. Each
 * journal passes bolehTerapkanJurnal, then the head upsert, then the detail upsert, before the
 * tombstones are applied. All three reports share one SaldoAkunRepository. The expected figures
 * come from the opening balances plus the two journals that stay live.
 */
package snr.keikopos.shared.repository

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import snr.keikopos.db.getDatabaseBuilder
import snr.keikopos.db.entities.AkunCategoryEntity
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunGroupEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.models.JurnalTransactionDto
import snr.keikopos.models.toEntity

class LaporanAkuntansiTest {
    /**
     * Turns a yyyy-MM-dd date into UTC midnight in epoch milliseconds, the form the report methods
     * take.
     */
    private fun ms(tanggal: String) = java.time.LocalDate.parse(tanggal).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli()

    @Test
    fun `posted journals show in the balance sheet and the profit and loss`() = runBlocking {
        val db = getDatabaseBuilder(Files.createTempDirectory("akun").resolve("keikopos.db").toString()).build()
        // Categories, then groups, then headers are inserted in that order, each pointing to the
        // level above by id.
        listOf(1 to "AKTIVA", 2 to "PASSIVA", 4 to "PENDAPATAN", 5 to "BIAYA").forEach { (id, nama) ->
            db.akunCategoryDao().upsert(AkunCategoryEntity(id, nama))
        }
        listOf(AkunGroupEntity(11, "AKTIVA LANCAR", 1), AkunGroupEntity(31, "MODAL", 2), AkunGroupEntity(41, "PENDAPATAN USAHA", 4),
            AkunGroupEntity(50, "HARGA POKOK", 5), AkunGroupEntity(55, "BIAYA USAHA", 5)).forEach { db.akunGroupDao().upsert(it) }
        listOf(AkunHeaderEntity(111101, "KAS", 11), AkunHeaderEntity(111103, "PERSEDIAAN", 11), AkunHeaderEntity(311101, "MODAL PEMILIK", 31),
            AkunHeaderEntity(411101, "PENJUALAN", 41), AkunHeaderEntity(511101, "HPP", 50), AkunHeaderEntity(551101, "BEBAN", 55))
            .forEach { db.akunHeaderDao().upsert(it) }
        // The header id is the first six digits of the account code. Codes starting below '4' are
        // balance-sheet accounts, and the rest are income-statement accounts.
        fun akun(kode: String, nama: String, post: String, saldoAwal: Double = 0.0) = AkunEntity(
            kode, kode.take(6).toInt(), nama, post, saldoAwal, isBalanceSheet = if (kode[0] < '4') 1 else 0,
            isIncomeStatement = if (kode[0] < '4') 0 else 1,
        )
        // The opening balances balance: Kas 1.000.000 + Persediaan 500.000 = Modal Pemilik
        // 1.500.000.
        listOf(akun("1111011001", "Kas", "Debet", 1_000_000.0), akun("1111031001", "Persediaan", "Debet", 500_000.0),
            akun("3111011001", "Modal Pemilik", "Kredit", 1_500_000.0), akun("4111011001", "Penjualan", "Kredit"),
            akun("5111011001", "Harga Pokok Penjualan", "Debet"), akun("5511011001", "Biaya Listrik", "Debet"))
            .forEach { db.akunDao().upsert(it) }

        // a sale (cash 300.000 at cost 200.000), an electricity bill of 50.000, and a voided journal
        fun push(id: String, tanggal: String, vararg baris: Triple<String, Double, Double>) = """{"head":{"id":"$id","noTrx":"$id",
            "tanggal":"$tanggal","jenisTrx":"Umum","rowVersion":1},"details":[${baris.mapIndexed { i, (kode, d, k) ->
            """{"id":"$id-$i","headId":"$id","idx":$i,"kodeAkun":"$kode","debet":$d,"kredit":$k}""" }.joinToString(",")}]}"""
        // push builds the synced JSON for one journal, with a head at rowVersion 1 and detail ids
        // made from the journal id and index. ignoreUnknownKeys lets the DTO skip fields it does
        // not declare.
        val json = Json { ignoreUnknownKeys = true }
        listOf(
            push("J1", "2025-03-10 10:00:00", Triple("1111011001", 300_000.0, 0.0), Triple("4111011001", 0.0, 300_000.0),
                Triple("5111011001", 200_000.0, 0.0), Triple("1111031001", 0.0, 200_000.0)),
            push("J2", "2025-03-15 09:00:00", Triple("5511011001", 50_000.0, 0.0), Triple("1111011001", 0.0, 50_000.0)),
            push("J3", "2025-03-20 09:00:00", Triple("5511011001", 70_000.0, 0.0), Triple("1111011001", 0.0, 70_000.0)),
        ).forEach { body ->
            val dto = json.decodeFromString<JurnalTransactionDto>(body)
            val head = dto.head.toEntity()
            // A new journal has no stored head, so rowVersion 1 against null must be allowed.
            assertTrue(bolehTerapkanJurnal(head.rowVersion, db.jurnalHeadDao().selectHeadById(head.id)?.rowVersion))
            db.jurnalHeadDao().upsertHead(head)
            db.jurnalDetailDao().upsertDetails(dto.details.map { it.toEntity() })
        }
        // J3 is voided at rowVersion 2, details first and then the head. Its 70.000 must not show
        // in any report.
        db.jurnalDetailDao().tombstoneDetailsByHeadId("J3", 2)
        db.jurnalHeadDao().tombstoneHead("J3", 2)

        val saldoRepo = SaldoAkunRepository(db)
        val laporan = LocalLaporanAkuntansiRepository(db, saldoRepo, LocalJurnalRepository(db.jurnalHeadDao(), db.jurnalDetailDao()))
        // Kas: 1.000.000 + 300.000 − 50.000 = 1.250.000. Persediaan: 500.000 − 200.000 = 300.000.
        val neraca = laporan.getNeraca(ms("2025-03-31")).associate { it.namaAkun to (it.namaCategory to it.saldo) }
        assertEquals("AKTIVA" to 1_250_000.0, neraca["Kas"])
        assertEquals("AKTIVA" to 300_000.0, neraca["Persediaan"])
        assertEquals("PASSIVA" to 1_500_000.0, neraca["Modal Pemilik"])
        // The current profit, 300.000 − 200.000 − 50.000 = 50.000, appears as its own PASSIVA
        // line, so the two sides stay equal.
        assertEquals("PASSIVA" to 50_000.0, neraca["Laba (Rugi) Berjalan"])
        // On the 12th only J1 counts, so the profit line, the one with an empty kodeAkun, shows
        // 300.000 − 200.000 = 100.000.
        assertEquals(100_000.0, laporan.getNeraca(ms("2025-03-12")).single { it.kodeAkun == "" }.saldo)

        // The end of March is taken as one millisecond before midnight of April 1.
        val lr = laporan.getLabaRugi(ms("2025-03-01"), ms("2025-04-01") - 1)
        assertEquals(listOf(LabaRugiItem("4111011001", "Penjualan", 300_000.0)), lr.pendapatanItems)
        // Cost of goods 200.000, gross profit 300.000 − 200.000 = 100.000, operating cost 50.000,
        // net profit 50.000.
        assertEquals(listOf(200_000.0, 100_000.0, 50_000.0, 50_000.0),
            listOf(lr.hpp.current, lr.labaKotor.current, lr.biayaOperasional.current, lr.labaBersih.current))

        val kas = laporan.getArusKas(ms("2025-03-01"), ms("2025-04-01") - 1)
        // Cash starts at its opening 1.000.000, operations add 300.000 − 50.000 = 250.000, and
        // cash ends at 1.250.000.
        assertEquals(listOf(1_000_000.0, 250_000.0, 1_250_000.0), listOf(kas.kasAwal, kas.totalOperasi, kas.kasAkhir))
        // The running balance of Kas up to April 1 agrees with the balance sheet.
        assertEquals(1_250_000.0, saldoRepo.getSaldoSampaiTanggal("1111011001", ms("2025-04-01")))
        db.close()
    }
}
