package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.pajak.nilaiPenjualanNota

// Fungsi akun yang harus terpetakan sebelum proses jurnal dijalankan.
private val FUNGSI_AKUN_PROSES_JURNAL = setOf(
    "KAS",
    "KAS_MASUK",
    "KAS_KELUAR",
    "BANK",
    "BG_BEREDAR",
    "PERSEDIAAN",
    "STOCK_BARANG_JADI",
    "STOCK_BAHAN_BAKU",
    "HPP",
    "BY_STOK",
    "PENJUALAN",
    "PIUTANG",
    "HUTANG",
    "HUTANG_PPN",
    "HUTANG_PPH23",
    "HUTANG_EXPEDISI",
    "UANG_MUKA_SUPPLIER",
    "BY_OPERASIONAL",
    "CHARGE_KARTU",
    "BIAYA_POINT_MEMBER"
)

private const val PJ_BATAS_BACA = 100_000

private val JENIS_PROSES_JURNAL = listOf(
    "Penjualan" to "Penjualan",
    "Pembelian" to "Pembelian",
    "Biaya Operasional" to "Biaya Operasional",
    "Kas Keluar" to "Kas Keluar",
    "Kas Masuk" to "Kas Masuk",
    "Hutang" to "Hutang",
    "Hutang Expedisi" to "Hutang Expedisi",
    "Piutang" to "Piutang",
    "Retur Jual" to "Retur Jual",
    "Retur Beli" to "Retur Beli",
    "Uang Muka Supplier" to "Uang Muka Supplier",
    "Stock Opname" to "Stock Opname"
)

private val boProsesJurnalJson = Json {
    ignoreUnknownKeys = true
}

// Mengembalikan tanggal yyyy-MM-dd (10 karakter pertama) bila valid, selain itu null.
private fun pjTanggal10(tanggal: String?): String? {
    // Shorter input gives fewer than 10 characters and is rejected by the length check.
    val sepuluh = tanggal?.trim()?.take(10) ?: ""
    if (sepuluh.length != 10) return null
    return try {
        LocalDate.parse(sepuluh)
        sepuluh
    } catch (e: Exception) {
        null
    }
}

// Daftar hari (inklusif) dari tanggal awal sampai tanggal akhir.
private fun pjHariPeriode(dari: String, sampai: String): List<String> {
    // Both dates must already be yyyy-MM-dd; a bad string throws here.
    val f = LocalDate.parse(dari)
    val t = LocalDate.parse(sampai)
    val jumlah = ChronoUnit.DAYS.between(f, t) + 1L
    // A period that ends before it starts gives no days instead of an error.
    if (jumlah < 1L) return emptyList()
    return (0 until jumlah).map { f.plusDays(it).toString() }
}

fun Route.installBoProsesJurnalRoutes(registryService: RegistryService) {
    route("/api/bo/proses-jurnal") {
    }
}

// Mengambil kode bank dari teks berformat "KODE - Nama".
private fun pjExtractBankKode(bank: String?): String {
    if (bank.isNullOrBlank()) return ""
    val idx = bank.indexOf(" - ")
    // Without " - " at a position after the start, the whole trimmed text is taken as the code.
    return if (idx > 0) bank.substring(0, idx).trim() else bank.trim()
}

// Membentuk nomor jurnal harian: AUTOyyMMdd-suffix[-seq].
private fun pjIdHarian(hariKe: String, suffix: String, seq: Int = 0): String {
    val bagian = hariKe.trim().take(10).split("-")
    // Only a four-digit year is shortened to yy; e.g. "2024-03-05" with suffix "PJ" gives
    // "AUTO240305-PJ".
    val kodeHari = if (bagian.size == 3 && bagian[0].length == 4) {
        bagian[0].takeLast(2) + bagian[1].padStart(2, '0') + bagian[2].padStart(2, '0')
    } else {
        // Any other form just drops the hyphens, so the id may not match the yyMMdd layout.
        hariKe.replace("-", "")
    }
    val dasar = "AUTO$kodeHari-$suffix"
    // seq 0 means no trailing number is added.
    return if (seq == 0) dasar else "$dasar-$seq"
}

// Nilai positif masuk ke sisi debet bila positifDebet, nilai negatif ke sisi sebaliknya.
private fun pjDebetKreditBertanda(nilai: Double, positifDebet: Boolean): Pair<Double, Double> {
    val absolut = if (nilai >= 0.0) nilai else -nilai
    // Negative values flip the side; e.g. -50 with positifDebet true gives 0 debit, 50 credit.
    val keDebet = (nilai >= 0.0) == positifDebet
    return if (keDebet) absolut to 0.0 else 0.0 to absolut
}

/**
 * PPN rows are only written for PKP with an amount above 0.01, which leaves out rounding dust.
 */
private fun pjBolehBarisPpn(pkp: Boolean, nominal: Double): Boolean = pkp && nominal > 0.01

private fun pjPendapatanNota(total: Double, charge: Double, ppn: Double, tipePpn: String): Double =
    nilaiPenjualanNota(total, charge, ppn, tipePpn)

// Memecah nominal retur jual menjadi tunai, non-tunai dan sisa potong nota/hutang.
private fun pjDebitRetur(nominal: Double, tunai: Double, nonTunai: Double, metodeBayar: String?): PjDebitRetur {
    // Negative nominal is clamped to 0, so every split below is never negative.
    val n = nominal.coerceAtLeast(0.0)
    // Any of these methods sends the whole nominal to the remainder, ignoring the tunai and
    // nonTunai inputs.
    val potong = setOf("potong_nota", "potong nota", "kredit").contains(metodeBayar?.trim()?.lowercase())
    if (potong) return PjDebitRetur(0.0, 0.0, n)
    // Non-cash is capped first, so cash only gets what is left; e.g. nominal 100, nonTunai 70,
    // tunai 50 gives 30/70/0.
    val nonTunaiAman = nonTunai.coerceIn(0.0, n)
    val tunaiAman = tunai.coerceIn(0.0, n - nonTunaiAman)
    return PjDebitRetur(tunaiAman, nonTunaiAman, n - tunaiAman - nonTunaiAman)
}

private fun pjReturBeli(nominal: Double, dpp: Double, ppn: Double, selisihBiaya: Double = 0.0): PjReturBeli {
    val selisih = selisihBiaya.coerceAtLeast(0.0)
    // With no PPN the fee difference is still added on both sides, so the result stays balanced.
    if (ppn <= 0.01) return PjReturBeli(nominal + selisih, 0.0, selisih)
    // The refunded PPN is the part of nominal above dpp, kept within 0..ppn; e.g. nominal 110, dpp
    // 100, ppn 10 gives 10.
    val ppnKembali = (nominal - dpp).coerceIn(0.0, ppn)
    return PjReturBeli(nominal - ppnKembali + selisih, ppn, ppn - ppnKembali + selisih)
}

// Menjumlahkan pembayaran expedisi per metode bayar setelah dipotong PPh 23.
private fun pjRingkasBayarExpedisi(baris: List<PjBarisBayarExpedisi>): PjRingkasanExpedisi {
    var bruto = 0.0
    var pph = 0.0
    var tunai = 0.0
    var bank = 0.0
    var bg = 0.0
    for (b in baris) {
        // Rows with bruto of zero or less add nothing to any total.
        if (b.bruto <= 0.0) continue
        // PPh 23 is capped at bruto, so neto is never negative.
        val potongan = b.pph23.coerceIn(0.0, b.bruto)
        val neto = b.bruto - potongan
        bruto += b.bruto
        pph += potongan
        when (b.metodeBayar.trim().uppercase()) {
            "TUNAI" -> tunai += neto
            "BG" -> bg += neto
            else -> bank += neto
        }
    }
    return PjRingkasanExpedisi(bruto, pph, tunai, bank, bg)
}

private fun pjBarisPenyesuaianStok(
    totalLebih: Double,
    totalKurang: Double,
    akunPersediaan: String,
    akunPenyesuaian: String
): List<PjBarisStok> = buildList {
    // Each difference gives a balanced debit/credit pair; amounts of 0.01 or less are skipped.
    if (totalLebih > 0.01) {
        val ket = "Penyesuaian Stok \u2013 Selisih Lebih (Opname)"
        add(PjBarisStok(akunPersediaan, totalLebih, 0.0, ket))
        add(PjBarisStok(akunPenyesuaian, 0.0, totalLebih, ket))
    }
    if (totalKurang > 0.01) {
        val ket = "Penyesuaian Stok \u2013 Selisih Kurang (Opname)"
        add(PjBarisStok(akunPenyesuaian, totalKurang, 0.0, ket))
        add(PjBarisStok(akunPersediaan, 0.0, totalKurang, ket))
    }
}

// Jumlah hari inklusif, minimal 1 (juga bila tanggal tidak valid).
private fun pjDaysBetween(fromDate: String, toDate: String): Int {
    return try {
        val f = LocalDate.parse(fromDate.trim().take(10))
        val t = LocalDate.parse(toDate.trim().take(10))
        // toInt can overflow for very distant dates; reversed ranges fall back to 1.
        val d = (t.toEpochDay() - f.toEpochDay()).toInt() + 1
        if (d < 1) 1 else d
    } catch (e: Exception) {
        1
    }
}

private fun pjDateAtDay(fromDate: String, dayOffset: Int): String {
    return try {
        LocalDate.parse(fromDate.trim().take(10)).plusDays(dayOffset.toLong()).toString()
    } catch (e: Exception) {
        // An unreadable date is returned as given, without the offset.
        fromDate
    }
}
