package snr.keikopos.shared.ppob

import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import ppobstandin.KeadaanPpob
import ppobstandin.modulPpobStandin
import snr.keikopos.db.entities.MoPulPriceListEntity
import snr.keikopos.db.entities.SettingTokoEntity
import snr.keikopos.db.getDatabaseBuilder

class HargaPpobTest {
    @Test
    fun `PPOB selling price from category margin and special price`() = runBlocking {
        // Pulsa: harga penyedia 10.250 + margin kategori 1.500; kategori lain +5%.
        assertEquals(11_750.0, hitungHargaJualPpob(10_250.0, "pulsa", mapOf("pulsa" to 1_500.0), 5.0))
        // "data" is not in the map, so the percentage applies: 45.000 × 1,05 = 47.250.
        assertEquals(47_250.0, hitungHargaJualPpob(45_000.0, "data", mapOf("pulsa" to 1_500.0), 5.0))
        // PERSEN adds 10% of the provider price, 1.025, giving 11.275. The empty margins show that
        // the special price stands alone.
        assertEquals(11_275.0, hitungHargaProdukPpob(10_250.0, HargaKhususProdukPpob("x", JenisHargaKhususPpob.PERSEN, 10.0), "pulsa", emptyMap(), 0.0))
        // TETAP replaces the price outright with 12.000.
        assertEquals(12_000.0, hitungHargaProdukPpob(10_250.0, HargaKhususProdukPpob("x", JenisHargaKhususPpob.TETAP, 12_000.0), "pulsa", emptyMap(), 0.0))
        // For postpaid bills, RUPIAH adds its 2.500 to the bill amount.
        assertEquals(155_000.0, hitungHargaPascabayarPpob(152_500.0, HargaKhususProdukPpob("x", JenisHargaKhususPpob.RUPIAH, 2_500.0)))
        // A TETAP special price on a postpaid bill is expected to leave the 152.500 unchanged.
        assertEquals(152_500.0, hitungHargaPascabayarPpob(152_500.0, HargaKhususProdukPpob("x", JenisHargaKhususPpob.TETAP, 100_000.0)))

        // Each run gets a fresh temporary directory, so no state carries over between runs.
        val db = getDatabaseBuilder(Files.createTempDirectory("ppob").resolve("keikopos.db").toString()).build()
        val setting = db.settingTokoDao()
        val katalog = db.moPulPriceListDao()
        // These two settings carry the same 1.500 pulsa margin and 5% other margin as the pure
        // calls above.
        setting.upsert(SettingTokoEntity(id = "u1", kode = "ppob.upsellPulsa", nilai = "1500"))
        setting.upsert(SettingTokoEntity(id = "u2", kode = "ppob.upsellOther", nilai = "5"))
        for ((kode, tipe, harga) in listOf(Triple("tsel5", "pulsa", 5_350.0), Triple("tsel10", "pulsa", 10_250.0), Triple("data5", "data", 45_000.0))) {
            katalog.upsert(MoPulPriceListEntity(id = kode, kode = kode, tipe = tipe, pulsaPrice = harga))
        }
        simpanHargaKhususPpob(setting, "tsel10", HargaKhususProdukPpob("tsel10", JenisHargaKhususPpob.RUPIAH, 2_000.0), "uji")
        terapkanHargaKhususDariSettingPpob(katalog, setting)
        // tsel5 gets the margin, 5.350 + 1.500 = 6.850. tsel10 gets its special price instead,
        // 10.250 + 2.000 = 12.250, and data5 gets 47.250.
        assertEquals(mapOf("data5" to 47_250.0, "tsel10" to 12_250.0, "tsel5" to 6_850.0), katalog.selectAllList().associate { it.kode to it.harga })

        // Kode penyedia berganti: harga khusus ikut pindah ke kode baru produk yang sama.
        val hasil = remapHargaPpobKeKodeBaru(
            setting,
            listOf(KodeKatalogPpob("tsel10", "Telkomsel 10.000", "pulsa", "TELKOMSEL")),
            listOf(KodeKatalogPpob("TSEL10B", "Telkomsel 10.000", "pulsa", "TELKOMSEL")),
            "uji",
        )
        // The old and new catalog entries differ only in their code, so the special price is
        // expected to move from tsel10 to TSEL10B.
        assertEquals(listOf("tsel10" to "TSEL10B"), hasil.dipindah)
        // Only the new code keeps a special price afterwards; the old key is gone.
        assertEquals(setOf("TSEL10B"), bacaSemuaHargaKhususPpob(setting).keys)
        db.close()
    }

    @Test
    fun `client works against the stand-in provider`() = runBlocking {
        val server = embeddedServer(Netty, port = 0, host = "127.0.0.1") { modulPpobStandin(KeadaanPpob("AGEN01", "k-uji", 20_000.0)) }.start()
        try {
            // The real port is read back from the started engine.
            val port = server.engine.resolvedConnectors().first().port
            val provider = ServerPulsaPpobProvider(KredensialServerPulsa("http://127.0.0.1:$port", "AGEN01", null, "k-uji", ""))
            assertEquals(20_000.0, provider.checkBalance().toDouble())
            val sukses = provider.topup("R1", "081234567890", "tsel10")
            // The successful top-up leaves 20.000 − 10.250 = 9.750 with rc "00".
            assertEquals("00" to 9_750.0, sukses.rc to sukses.balance)
            // Saldo 9.750 tidak cukup untuk 10.250: gagal, saldo tetap.
            assertEquals("17", provider.topup("R2", "081234567890", "tsel10").rc)
            assertEquals("GAGAL", provider.inquiry("R2").status)
            assertEquals("ERROR", provider.inquiry("R9").status)
            assertEquals(9_750.0, provider.checkBalance().toDouble())
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0, 0)
        }
    }
}
