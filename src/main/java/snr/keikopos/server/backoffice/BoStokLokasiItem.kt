package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Stok satu produk per lokasi. */
@Serializable
data class BoStokLokasiItem(
    val lokasi: String?,
    val stok: Double,
    val awal: Double,
    val hpp: Double,
)
