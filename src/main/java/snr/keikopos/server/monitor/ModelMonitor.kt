package snr.keikopos.server.monitor

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Kapasitas buffer peristiwa di memori. */
const val MAKS_PERISTIWA_MEMORI = 2000

/** Batas panjang teks agar peristiwa tetap ringan. */
const val MAKS_JUDUL = 240

/**
 * Detail gets a larger limit than the title; both go through batasiTeks in rapikan.
 */
const val MAKS_DETAIL = 4000

/** Pola rahasia yang harus ter-redaksi sebelum tampil/ekspor. */
private val POLA_BEARER = Regex("(?i)(bearer\\s+)[A-Za-z0-9._~+/=-]+")

// Key JSON & pasangan key=value yang biasanya mengandung nilai rahasia.
private val POLA_KUNCI_JSON = Regex("(?i)(\"(?:token|password|passwd|api[_-]?key|jwt|pin|secret)\"\\s*:\\s*\")[^\"]*(\")")
private val POLA_PARAM_KUNCI = Regex("(?i)((?:token|password|api[_-]?key|jwt|pin|secret)=)[^&\\s]+")

/** Kelompokkan kode status HTTP; null atau di luar 200..599 → [KelasStatus.TIDAK_DIKETAHUI]. */
fun kelasStatus(kode: Int?): KelasStatus = when (kode) {
    // Null is checked first so a missing status never reaches the range tests.
    null -> KelasStatus.TIDAK_DIKETAHUI
    in 200..299 -> KelasStatus.OK
    in 300..399 -> KelasStatus.ALIH
    in 400..499 -> KelasStatus.KLIEN_GAGAL
    in 500..599 -> KelasStatus.SERVER_GAGAL
    else -> KelasStatus.TIDAK_DIKETAHUI
}

/**
 * Normalkan path agar bisa dikelompokkan: segmen angka minimal 3 digit diganti
 * `{id}`, segmen berisi `@` (slug tenant) diganti `<tenant>`. Query string dan
 * fragmen dibuang.
 */
fun normalkanJalur(jalur: String): String {
    // Query and fragment are cut before splitting, so "/a/123?x=1" normalises to "/a/{id}".
    val tanpaQuery = jalur.substringBefore('?').substringBefore('#')
    if (tanpaQuery.isEmpty()) return "/"
    return tanpaQuery.split('/').joinToString("/") { s ->
        when {
            // Empty segments come from leading, trailing or doubled slashes and are kept so the
            // slash layout survives the join.
            s.isEmpty() -> s
            '@' in s -> "<tenant>"
            // Only segments of three or more digits become {id}, so "/v1/2" keeps "2" while
            // "/produk/12345" becomes "/produk/{id}"; a segment with '@' is replaced before this
            // check.
            s.length >= 3 && s.all(Char::isDigit) -> "{id}"
            else -> s
        }
    }.let { if (it.startsWith("/")) it else "/$it" }
}

/** Redaksi nilai rahasia pada teks (judul/detail). Idempoten. */
fun redaksiRahasia(teks: String): String {
    if (teks.isEmpty()) return teks
    // Bearer is masked first; the JSON and key=value patterns then only touch "token"-style names,
    // so a header value already replaced by *** passes through unchanged and repeat calls give the
    // same text.
    var s = POLA_BEARER.replace(teks, "$1***")
    s = POLA_KUNCI_JSON.replace(s, "$1***$2")
    s = POLA_PARAM_KUNCI.replace(s, "$1***")
    return s
}

/** Potong teks ke [maks] karakter (menambah elipsis bila perlu). */
fun batasiTeks(teks: String, maks: Int = MAKS_JUDUL): String =
    if (maks <= 0) "" else if (teks.length <= maks) teks else teks.take(maks - 1) + "…"

/** Bersihkan sebuah peristiwa sebelum disimpan/diekspor: redaksi rahasia + batasi panjang. */
fun rapikan(p: PeristiwaMonitor): PeristiwaMonitor = p.copy(
    judul = batasiTeks(redaksiRahasia(p.judul), MAKS_JUDUL),
    detail = batasiTeks(redaksiRahasia(p.detail), MAKS_DETAIL),
    klien = batasiTeks(p.klien, 120),
)

/** Label jenis untuk tampilan. */
fun labelJenis(jenis: JenisMonitor): String = when (jenis) {
    JenisMonitor.KLIEN -> "Klien"
    JenisMonitor.SINKRON -> "Sync"
    JenisMonitor.VPS -> "VPS"
    JenisMonitor.SERVER -> "Server"
    JenisMonitor.SISTEM -> "Sistem"
}

/**
 * Pecah field `klien` jadi identitas terminal yang berdiri sendiri untuk UI ringkas.
 * Contoh: `"kasir@desktop:8080 (192.168.1.10)"` → terminal `kasir@desktop:8080`,
 * ip `192.168.1.10`. Tanpa kurung → dianggap IP bila hanya berisi angka, `.`, `:`
 * atau `%`, selain itu terminal. Kosong → keduanya kosong.
 */
fun pecahIdentitasKlien(klien: String): IdentitasKlien {
    val raw = klien.trim()
    if (raw.isEmpty()) return IdentitasKlien()
    // This marker text has neither IP nor terminal, so only the raw value is kept.
    if (raw == "(tanpa alamat)") return IdentitasKlien(mentah = raw)
    // The last '(' is used so a terminal name that itself contains parentheses stays in the
    // terminal part; the IP is only taken when the text also ends with ')'.
    val buka = raw.lastIndexOf('(')
    return if (buka >= 0 && raw.endsWith(")")) {
        val ip = raw.substring(buka + 1, raw.length - 1).trim()
        val terminal = raw.substring(0, buka).trim()
        IdentitasKlien(ip = ip, terminal = terminal, mentah = raw)
    } else {
        // Tidak ada kurung: bisa jadi cuma IP atau cuma terminal.
        val terlihatIp = raw.all { it.isDigit() || it == '.' || it == ':' || it == '%' }
        // Digits, dots, colons and '%' cover IPv4, IPv6 and zone suffixes; any letter, including
        // IPv6 hex a-f, makes it a terminal.
        if (terlihatIp) IdentitasKlien(ip = raw, mentah = raw)
        else IdentitasKlien(terminal = raw, mentah = raw)
    }
}

/** Terminal ringkas untuk tampilan ("—" bila kosong). */
fun labelTerminal(id: IdentitasKlien): String = id.terminal.ifBlank { "—" }

/** IP untuk tampilan ("—" bila kosong). */
fun labelIp(id: IdentitasKlien): String = id.ip.ifBlank { "—" }

/** Format jam HH:mm:ss untuk baris log. */
private val FORMAT_JAM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

fun formatJam(waktuMs: Long, zona: ZoneId = ZoneId.systemDefault()): String =
    FORMAT_JAM.format(Instant.ofEpochMilli(waktuMs).atZone(zona))

/** Saring daftar peristiwa dengan filter jenis (himpunan kosong = semua) + kata kunci. */
fun saringPeristiwa(
    daftar: List<PeristiwaMonitor>,
    jenis: Set<JenisMonitor> = emptySet(),
    kataKunci: String = "",
): List<PeristiwaMonitor> {
    val kunci = kataKunci.trim().lowercase()
    // With no filter at all the same list is returned without copying.
    return if (jenis.isEmpty() && kunci.isEmpty()) daftar
    else daftar.filter { p ->
        (jenis.isEmpty() || p.jenis in jenis) &&
            (kunci.isEmpty() ||
                p.judul.lowercase().contains(kunci) ||
                p.detail.lowercase().contains(kunci) ||
                p.klien.lowercase().contains(kunci))
    }
}

/** Ringkasan satu baris peristiwa untuk log live. */
fun ringkasPeristiwa(p: PeristiwaMonitor): String = buildString {
    append(formatJam(p.waktuMs)); append("  ")
    append(labelJenis(p.jenis)); append("  ")
    append(p.judul)
    p.statusHttp?.let { append(" → ").append(it) }
    p.durasiMs?.let { append(" (").append(it).append(" ms)") }
    if (p.klien.isNotBlank()) append(" dari ").append(p.klien)
    if (!p.sukses) append("  [GAGAL]")
}
