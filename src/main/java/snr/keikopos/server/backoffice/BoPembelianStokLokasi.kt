/*
 * Holds a lokasi with stok, hpp and lastHpp, each defaulting to zero when absent.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPembelianStokLokasi(
    val lokasi: String,
    val stok: Double = 0.0,
    val hpp: Double = 0.0,
    val lastHpp: Double=0.0,
)
