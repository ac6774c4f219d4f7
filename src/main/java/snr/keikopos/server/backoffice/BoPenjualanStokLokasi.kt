package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Stok item di lokasi. */
@Serializable
data class BoPenjualanStokLokasi(
    val lokasi: String,
    val stok: Double = 0.0,
    val hpp: Double = 0.0,
    val lastHpp: Double = 0.0
)
