package snr.keikopos.server

/**
 * Ringkasan diagnosa bila pembacaan body request gagal: header `Content-Length`,
 * `Transfer-Encoding`, `Content-Type`, dan isi pesan galat dalam satu baris.
 *
 * Fungsi pure: tanpa state/sistem, dan panjang galat dibatasi [maksGalat]
 * (sisanya diganti "…") supaya log tidak membengkak.
 */
internal fun ringkasBodyDitolak(
    label: String,
    contentLength: String?,
    transferEncoding: String?,
    contentType: String?,
    galat: String?,
    maksGalat: Int = 300,
): String {
    // Newlines are replaced with spaces so the summary stays on one log line; for example, 400
    // characters with the default limit become 300 plus "…".
    val galatBuntal = (galat ?: "-")
        .replace('\n', ' ')
        .replace('\r', ' ')
        .trim()
        .let { if (it.length <= maksGalat) it else it.take(maksGalat) + "…" }
    return "[BodyDitolak] $label " +
        "contentLength=${contentLength.ringkasBodyDitolakNilai()} " +
        "transferEncoding=${transferEncoding.ringkasBodyDitolakNilai()} " +
        "contentType=${contentType.ringkasBodyDitolakNilai()} " +
        "galat=$galatBuntal"
}

/**
 * A null, empty or whitespace-only header value is shown as "-".
 */
private fun String?.ringkasBodyDitolakNilai(): String = this?.trim()?.takeIf { it.isNotEmpty() } ?: "-"
