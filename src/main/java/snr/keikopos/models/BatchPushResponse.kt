package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Satu baris push yang ditolak: id kiriman, sebab (`KUNCI_BENTROK`, `VERSI_LEBIH_TUA`,
 * `GAGAL_PROSES`) dan id baris server yang memegang kuncinya bila ada.
 */
@Serializable
data class BarisDitolak(
    val id: String = "",
    val sebab: String = "",
    val idKanonik: String? = null,
)

/** Hasil push batch: jumlah baris diterima dan baris yang ditolak. */
@Serializable
data class BatchPushResponse(
    val diterima: Int = 0,
    val ditolak: List<BarisDitolak> = emptyList(),
)

/** Hasil push stok dari perangkat: true bila semua baris diterapkan. */
@Serializable
data class StockPushResponse(
    val status: Boolean = false,
)
