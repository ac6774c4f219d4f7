/*
 * Keeps, in order, only the items whose trimmed date text begins with hari.
 */
package snr.keikopos.server.backoffice

/**
 * Only the first ten characters are compared with hari, so anything after them is ignored.
 */
private fun <T> bangunJurnalPeriodePada(
    list: List<T>,
    tanggal: (T) -> String?,
    hari: String
): List<T> = list.filter { (tanggal(it) ?: "").trim().take(10) == hari }
