package snr.keikopos.server

/**
 * Normalisasi base URL jadi endpoint chat/completions yang lengkap.
 * Menerima base URL gaya OpenAI: `.../v1` -> `.../v1/chat/completions`.
 * Kalau sudah berisi path lengkap (atau bentuk lain), dibiarkan apa adanya.
 */
fun normalisasiEndpointChat(baseUrl: String): String {
  // Trailing slashes are removed first, so "…/v1/" also matches the "/v1" rule.
  val bersih = baseUrl.trim().trimEnd('/')
  return when {
    // A full endpoint is not extended a second time.
    bersih.endsWith("/chat/completions") -> bersih
    bersih.endsWith("/v1") -> "$bersih/chat/completions"
    else -> bersih
  }
}
