/*
 * Generates the next item code from a kind, a yymm stamp and the codes already in use.
 */
package snr.keikopos.shared.master

/**
 * Kode barang berikutnya untuk satu jenis: awalan = kode jenis (huruf besar, tanpa spasi) + `yymm`,
 * lalu urut 4 digit setelah urut tertinggi yang sudah dipakai dengan awalan itu.
 * Contoh: jenis "mkn", yymm "2501", sudah ada "MKN25010007" → "MKN25010008".
 */
fun buatKodeBarangBerikutnya(jenis: String, yymm: String, kodeTerpakai: List<String>): String {
    val awalan = jenis.uppercase().filterNot { it.isWhitespace() } + yymm
    val tertinggi = kodeTerpakai
        .filter { it.startsWith(awalan, ignoreCase = true) }
        .mapNotNull { it.substring(awalan.length).toIntOrNull() }
        .maxOrNull() ?: 0
    // padStart never truncates, so after 9999 the code gets five digits, e.g. "MKN250110000".
    return awalan + (tertinggi + 1).toString().padStart(4, '0')
}
