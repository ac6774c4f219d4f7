package snr.keikopos.server.backoffice

// Returns the first "K<n>" id (n starting at 1) not already in use.
fun pilihTerminalIdBrowser(terpakai: List<String>): String {
    // Ids are trimmed and uppercased so " k2 " counts as K2, and blank entries are dropped.
    val dipakai = terpakai.map { it.trim().uppercase() }.filter { it.isNotEmpty() }.toSet()
    var n = 1
    // The gaps fill first: ["K2"] gives K1, and ["k1","K2"] gives K3.
    while ("K$n" in dipakai) n++
    return "K$n"
}
