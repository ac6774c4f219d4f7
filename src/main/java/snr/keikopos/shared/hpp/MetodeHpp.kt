/*
 * Picks the cost price a transaction line uses. The store setting chooses a method, and the method
 * fixes the order in which three candidate prices are tried.
 */
package snr.keikopos.shared.hpp

/** Metode HPP toko (setelan `hpp.metode`). */
enum class MetodeHpp(val kode: String) {
    RATA_RATA("RATA_RATA"),
    HARGA_BELI_TERAKHIR("HARGA_BELI_TERAKHIR");

    companion object {
        /** Metode dari kode setelan; kosong atau tak dikenal menjadi RATA_RATA. */
        fun dariKode(kode: String?): MetodeHpp =
            entries.firstOrNull { it.kode.equals(kode?.trim(), ignoreCase = true) } ?: RATA_RATA
    }
}

/**
 * HPP yang dipakai baris transaksi. RATA_RATA: HPP rata-rata stok lokasi, lalu HPP master, lalu
 * harga beli terakhir. HARGA_BELI_TERAKHIR: harga beli terakhir lokasi, lalu HPP stok, lalu HPP
 * master. Nilai ≤ 0 dilewati; tanpa nilai sama sekali 0.
 */
fun hppTerpakai(metode: MetodeHpp, hppMaster: Double?, hppStok: Double?, hppTerakhir: Double?): Double {
    val urutan = when (metode) {
        MetodeHpp.RATA_RATA -> listOf(hppStok, hppMaster, hppTerakhir)
        MetodeHpp.HARGA_BELI_TERAKHIR -> listOf(hppTerakhir, hppStok, hppMaster)
    }
    // For example, RATA_RATA with hppStok 0.0 and hppMaster 5000.0 gives 5000.0, because zero is
    // skipped just like null.
    return urutan.firstOrNull { it != null && it > 0.0 } ?: 0.0
}
