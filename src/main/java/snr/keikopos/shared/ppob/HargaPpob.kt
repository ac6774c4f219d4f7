/*
 * Prices PPOB products for sale. It stores per-product special prices and per-category margins as
 * SettingToko rows. It turns provider prices into selling prices rounded up to whole rupiah, and
 * writes those prices into the prepaid catalog. Special prices are read from settings through a
 * small text format and written back through the shared setting writer. When the provider renames
 * product codes, matching special prices are moved to the new codes.
 */
package snr.keikopos.shared.ppob

import kotlin.math.abs
import kotlin.math.ceil
import snr.keikopos.db.dao.MoPulPriceListDao
import snr.keikopos.db.dao.SettingTokoDao

/** Jenis harga khusus produk PPOB: harga jual tetap, margin rupiah, atau margin persen di atas harga dasar. */
enum class JenisHargaKhususPpob { TETAP, RUPIAH, PERSEN }

/** Harga khusus satu produk PPOB. */
data class HargaKhususProdukPpob(val kodeProduk: String, val jenis: JenisHargaKhususPpob, val nilai: Double)

/** Identitas produk katalog PPOB, untuk memindahkan harga khusus saat kode penyedia berganti. */
data class KodeKatalogPpob(val kode: String, val nama: String?, val tipe: String?, val operator: String?)

/** Harga khusus yang dipindah ke kode baru: pasangan (kode lama, kode baru). */
data class HasilRemapHargaPpob(val dipindah: List<Pair<String, String>>)

/** Kunci SettingToko harga khusus produk: `ppob.harga.<kode produk>`, nilai `<JENIS>:<nilai>`. */
private const val AWALAN_HARGA = "ppob.harga."
/**
 * The prefix has no trailing dot, so a key such as `ppob.upsellPulsa` yields category `pulsa` once
 * the prefix is removed and the rest lowercased. The key `ppob.upsellOther` yields `other`.
 */
private const val AWALAN_UPSELL = "ppob.upsell"

/** Harga rupiah dibulatkan ke atas (sisa pecahan di bawah 0,001 diabaikan). */
private fun rupiah(v: Double): Double = ceil(v - 0.001)

/**
 * Parses a stored value such as "PERSEN:2.5". The type name is trimmed and compared
 * case-insensitively. A value with a missing colon, an unknown type or a non-numeric number gives
 * null.
 */
private fun bacaHarga(kode: String, nilai: String?): HargaKhususProdukPpob? {
    val bagian = nilai?.split(':', limit = 2)?.takeIf { it.size == 2 } ?: return null
    val jenis = JenisHargaKhususPpob.entries.firstOrNull { it.name == bagian[0].trim().uppercase() } ?: return null
    return HargaKhususProdukPpob(kode, jenis, bagian[1].trim().toDoubleOrNull() ?: return null)
}

/**
 * Harga jual produk dari harga penyedia: + margin rupiah kategorinya ([upsells], kunci tipe huruf
 * kecil), atau + [upsellLainnyaPersen]% bila kategorinya tidak diatur. Dibulatkan ke atas ke rupiah.
 */
fun hitungHargaJualPpob(hargaPenyedia: Double, tipe: String?, upsells: Map<String, Double>, upsellLainnyaPersen: Double): Double {
    // The lookup key is the trimmed, lowercased type, so a null type looks up the empty key.
    val margin = upsells[tipe?.trim()?.lowercase().orEmpty()]
    // Example: with provider price 10000, a category margin of 500 gives 10500. With no margin for
    // the category and 2% for other categories, the result is 10200.
    return rupiah(if (margin != null) hargaPenyedia + margin else hargaPenyedia * (1 + upsellLainnyaPersen / 100.0))
}

/**
 * The result is rounded up like the category price. Example: PERSEN 1.5 on a base of 20000 gives
 * 20300.
 */
private fun HargaKhususProdukPpob.terapkan(dasar: Double): Double = rupiah(
    when (jenis) {
        // A fixed price ignores the base entirely.
        JenisHargaKhususPpob.TETAP -> nilai
        JenisHargaKhususPpob.RUPIAH -> dasar + nilai
        JenisHargaKhususPpob.PERSEN -> dasar * (1 + nilai / 100.0)
    }
)

/** Harga jual produk prabayar dari harga dasarnya: harga khusus bila ada, selain itu margin kategori. */
fun hitungHargaProdukPpob(
    hargaDasar: Double,
    hargaKhusus: HargaKhususProdukPpob?,
    tipe: String?,
    upsells: Map<String, Double>,
    upsellLainnyaPersen: Double,
): Double = hargaKhusus?.terapkan(hargaDasar) ?: hitungHargaJualPpob(hargaDasar, tipe, upsells, upsellLainnyaPersen)

/** Harga jual tagihan pascabayar: total tagihan ditambah harga khusus; harga TETAP tidak pernah di bawah tagihan. */
fun hitungHargaPascabayarPpob(totalTagihan: Double, hargaKhusus: HargaKhususProdukPpob?): Double =
    hargaKhusus?.terapkan(totalTagihan)?.coerceAtLeast(totalTagihan) ?: totalTagihan

/** Margin kategori dari setelan `ppob.upsell<Kategori>` (rupiah, kunci huruf kecil) dan `ppob.upsellOther` (persen). */
suspend fun upsellKategoriDariSetting(settingDao: SettingTokoDao): Pair<Map<String, Double>, Double> {
    // Settings whose value is not a number are dropped silently. Category keys are stored in
    // lowercase.
    val semua = settingDao.selectByKodePrefix(AWALAN_UPSELL)
        .mapNotNull { s -> s.nilai.trim().toDoubleOrNull()?.let { s.kode.removePrefix(AWALAN_UPSELL).lowercase() to it } }
        .toMap()
    // The `other` entry is split out as the percentage for unlisted categories and defaults to 0
    // when absent.
    return (semua - "other") to (semua["other"] ?: 0.0)
}

/**
 * Loads every valid special price, keyed by product code. Rows that fail to parse are left out.
 */
suspend fun bacaSemuaHargaKhususPpob(settingDao: SettingTokoDao): Map<String, HargaKhususProdukPpob> =
    settingDao.selectByKodePrefix(AWALAN_HARGA)
        .mapNotNull { bacaHarga(it.kode.removePrefix(AWALAN_HARGA), it.nilai) }
        .associateBy { it.kodeProduk }

/**
 * Returns null when the setting is missing, deleted from view by the DAO, or unreadable.
 */
suspend fun bacaHargaKhususSatuPpob(settingDao: SettingTokoDao, kodeProduk: String): HargaKhususProdukPpob? =
    bacaHarga(kodeProduk, settingDao.selectByKode(AWALAN_HARGA + kodeProduk)?.nilai)

/** Simpan harga khusus produk; `harga` null menghapusnya. [updatedBy] dicatat sebagai sumber perubahan. */
suspend fun simpanHargaKhususPpob(settingTokoDao: SettingTokoDao, kodeProduk: String, harga: HargaKhususProdukPpob?, updatedBy: String) {
    // The setting key is the prefix plus the raw product code.
    val kode = AWALAN_HARGA + kodeProduk
    // Removal writes a tombstone through hapusSettingPpob rather than erasing the row.
    if (harga == null) hapusSettingPpob(settingTokoDao, kode, updatedBy)
    else simpanSettingPpob(settingTokoDao, kode, "${harga.jenis.name}:${harga.nilai}", updatedBy)
}

/**
 * Pindahkan harga khusus yang kodenya hilang dari katalog baru ke kode baru produk yang sama
 * (nama, tipe dan operator sama, tepat satu kandidat yang belum berharga khusus).
 */
suspend fun remapHargaPpobKeKodeBaru(
    settingDao: SettingTokoDao,
    katalogLama: List<KodeKatalogPpob>,
    katalogBaru: List<KodeKatalogPpob>,
    sumber: String,
): HasilRemapHargaPpob {
    // Two fields match when they are equal after trimming and ignoring case. Null and blank
    // compare as equal.
    fun sama(a: String?, b: String?) = a?.trim().orEmpty().equals(b?.trim().orEmpty(), ignoreCase = true)
    // Special prices are read once before the loop. The check for "no special price yet" uses this
    // snapshot, not prices moved earlier in the same loop.
    val harga = bacaSemuaHargaKhususPpob(settingDao)
    val kodeBaru = katalogBaru.map { it.kode }.toSet()
    val dipindah = mutableListOf<Pair<String, String>>()
    for ((kode, hk) in harga) {
        // A code that still exists in the new catalog keeps its price where it is.
        if (kode in kodeBaru) continue
        // The old product must be found in the old catalog and have a non-blank name; otherwise it
        // is skipped.
        val lama = katalogLama.firstOrNull { it.kode == kode }?.takeIf { !it.nama.isNullOrBlank() } ?: continue
        val kandidat = katalogBaru.filter {
            sama(it.nama, lama.nama) && sama(it.tipe, lama.tipe) && sama(it.operator, lama.operator) && it.kode !in harga
        }
        // Zero or several candidates mean the match is ambiguous, so nothing is moved.
        val baru = kandidat.singleOrNull() ?: continue
        // The new code is written first and the old one tombstoned second. An interruption between
        // the two leaves a copy, not a loss.
        simpanHargaKhususPpob(settingDao, baru.kode, hk.copy(kodeProduk = baru.kode), sumber)
        simpanHargaKhususPpob(settingDao, kode, null, sumber)
        dipindah += kode to baru.kode
    }
    return HasilRemapHargaPpob(dipindah)
}

/**
 * Tulis harga jual toko ke katalog prabayar (`harga`): harga khusus atau margin kategori di atas
 * harga penyedia (`pulsaPrice`). Baris tanpa harga penyedia dan baris yang harganya sudah benar dilewati.
 */
suspend fun terapkanHargaKhususKeKatalog(
    katalogDao: MoPulPriceListDao,
    settingDao: SettingTokoDao,
    upsells: Map<String, Double>,
    upsellLainnyaPersen: Double,
) {
    // Special prices are loaded once for the whole catalog pass.
    val hargaKhusus = bacaSemuaHargaKhususPpob(settingDao)
    for (item in katalogDao.selectAllList()) {
        // A row without a provider price has no base to price from, so it is left unchanged.
        if (item.pulsaPrice <= 0.0) continue
        val jual = hitungHargaProdukPpob(item.pulsaPrice, hargaKhusus[item.kode], item.tipe, upsells, upsellLainnyaPersen)
        // The 0.005 tolerance skips rows whose price already matches, so unchanged rows are not
        // rewritten.
        if (abs(jual - item.harga) > 0.005) katalogDao.upsert(item.copy(harga = jual))
    }
}

/** [terapkanHargaKhususKeKatalog] dengan margin kategori dari setelan toko. */
suspend fun terapkanHargaKhususDariSettingPpob(moPulPriceListDao: MoPulPriceListDao, settingTokoDao: SettingTokoDao) {
    // Category margins come from settings and are passed on unchanged.
    val (upsells, lainnya) = upsellKategoriDariSetting(settingTokoDao)
    terapkanHargaKhususKeKatalog(moPulPriceListDao, settingTokoDao, upsells, lainnya)
}
