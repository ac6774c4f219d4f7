package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Katalog produk PPOB untuk kasir back office (paling banyak 200 baris). */
@Serializable
data class BoPpobKasirKatalog(
    val items: List<BoPpobKasirProduk>,
)
