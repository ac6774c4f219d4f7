/*
 * Checks payroll, consignment production and production stock against sums worked by hand, all in
 * one database in a fresh temporary directory. The payroll rekap from HitungGaji is worked out
 * first and its totals are copied into the head entity, so the stored head holds HitungGaji's
 * figures rather than a sum the DAO makes. The consignment stages are checked one after another:
 * the second stage receives what the first already delivered. Production results are then synced
 * into stock, soft-deleted and synced again, which shows the stock row following only live
 * results.
 */
package snr.keikopos.db

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.dao.sinkronkanProduksiKeStok
import snr.keikopos.db.entities.GajiDetailEntity
import snr.keikopos.db.entities.GajiHeadEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.produksi.hitungAlokasiTerimaTitip
import snr.keikopos.produksi.hitungFeeTitipDariTotal
import snr.keikopos.shared.penggajian.HitungGaji

class ProduksiGajiTest {
    @Test
    fun `daftar gaji dan alokasi terima titip sesuai hitungan tangan`() = runBlocking {
        // A new temporary directory for each run means no rows from an earlier run reach these
        // assertions.
        val db = getDatabaseBuilder(Files.createTempDirectory("produksi").resolve("keikopos.db").toString()).build()

        // Gaji: A 4.000.000 + 500.000 - 100.000 - 45.000 = 4.355.000; B 3.000.000 - 50.000 = 2.950.000.
        val baris = listOf(
            HitungGaji.Baris(4_000_000.0, 500_000.0, 100_000.0, 45_000.0),
            HitungGaji.Baris(3_000_000.0, 0.0, 50_000.0, 0.0),
        )
        val rekap = HitungGaji.rekap(baris)
        val gaji = db.gajiDao()
        gaji.upsertHead(
            GajiHeadEntity(id = "GJ1", noTrx = "GJ1", periode = "2024-05", totalBruto = rekap.totalBruto, totalNeto = rekap.totalNeto),
        )
        // Detail ids are built from the transaction number and the list index, giving GJ1-0 and
        // GJ1-1, and each neto comes from its own Baris, so the read-back order checked below
        // follows idx.
        gaji.upsertDetail(baris.mapIndexed { i, b -> GajiDetailEntity(id = "GJ1-$i", noTrx = "GJ1", idx = i, neto = b.neto) })
        assertEquals(7_500_000.0, gaji.selectHeadByNoTrx("GJ1")?.totalBruto)
        assertEquals(listOf(4_355_000.0, 2_950_000.0), gaji.selectDetailByNoTrx("GJ1").map { it.neto })
        assertEquals(7_305_000.0, rekap.totalNeto)
        // Dibayar 3.000.000: sisa 4.305.000, status SEBAGIAN; potongan melebihi bruto ditolak.
        assertEquals(4_305_000.0, HitungGaji.sisaGaji(rekap.totalNeto, 3_000_000.0, 0.0))
        // A payment of 3,000,000 against a net of 7,305,000 leaves money owed, so the status is
        // partial rather than unpaid or paid.
        assertEquals(HitungGaji.Status.SEBAGIAN, HitungGaji.status(rekap.totalNeto, 3_000_000.0, 0.0))
        // Deductions of 900,000 plus 200,000 against a gross of 1,000,000 are expected to produce
        // exactly one message.
        assertEquals(1, HitungGaji.periksa(HitungGaji.Baris(1_000_000.0, 0.0, 900_000.0, 200_000.0)).pesan.size)

        // SPK titip: nota 1.000.000, HPP kain 800.000, rencana 100 pcs @15.000. Tahap 1 40 pcs = 40 % dari
        // nota dan kain: fee 600.000 - 400.000 = 200.000, HPP 320.000 + 200.000. Tahap penutup 50 pcs mengambil
        // sisa 600.000/480.000: fee 750.000 - 600.000 = 150.000. Fee akhir 1.350.000 - 1.000.000 = 350.000.
        val tahap1 = hitungAlokasiTerimaTitip(1_000_000.0, 800_000.0, 0.0, 0.0, 40.0, 100.0, 15_000.0, false)
        // A stage of 40 of the 100 planned pieces takes 40 % of each total, 400,000 and 320,000,
        // and its HPP total is kain 320,000 plus the fee of 200,000, which is 520,000.
        assertEquals(listOf(400_000.0, 320_000.0, 200_000.0, 520_000.0),
            listOf(tahap1.nilaiSerahTahap, tahap1.hppKainTahap, tahap1.feeRekananTahap, tahap1.hppTotalTahap))
        // The already delivered 400,000 and 320,000 and the closing flag are passed in, so this
        // stage takes the whole remainder (600,000 and 480,000) and not 50 % of the totals, which
        // would be 500,000 and 400,000.
        val tahap2 = hitungAlokasiTerimaTitip(1_000_000.0, 800_000.0, 400_000.0, 320_000.0, 50.0, 100.0, 15_000.0, true)
        assertEquals(
            listOf(600_000.0, 480_000.0, 150_000.0),
            listOf(tahap2.nilaiSerahTahap, tahap2.hppKainTahap, tahap2.feeRekananTahap),
        )
        // The fee worked out from the final totals must equal the stage fees added together,
        // 200,000 + 150,000 = 350,000.
        val akhir = hitungFeeTitipDariTotal(1_350_000.0, 1_000_000.0, 20_000.0, 10_000.0)
        assertEquals(tahap1.feeRekananTahap + tahap2.feeRekananTahap, akhir.feeRekanan)
        assertEquals(320_000.0, akhir.feeJasa)

        // Hasil 40 pcs masuk stok TK; hasil dihapus mengeluarkannya lagi.
        val hasil = ProductionResultEntity(id = "R1", noSpk = "SPK1", kodeProduk = "P1", qty = 40.0, kodeLokasi = "TK")
        // The result row alone does not touch stock: the stock row changes only after
        // sinkronkanProduksiKeStok runs.
        db.productionResultDao().upsert(hasil)
        sinkronkanProduksiKeStok(db, "P1", "TK")
        assertEquals(40.0, db.stockDao().selectByKodeDanLokasi("P1", "TK")?.stok)
        // Upserting the same id with isDeleted = 1 soft-deletes the result rather than removing
        // the row.
        db.productionResultDao().upsert(hasil.copy(isDeleted = 1))
        // A null location still brings the TK row back to 0, so the resync is not limited to a
        // single location here.
        sinkronkanProduksiKeStok(db, "P1", null)
        assertEquals(0.0, db.stockDao().selectByKodeDanLokasi("P1", "TK")?.stok)
        db.close()
    }
}
