package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Potret stok per barang, lokasi dan tanggal yang dikirim perangkat. */
@Serializable
data class StockSnapshotModel(
    val id: String = "",
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val lokasi: String? = null,
    val stok: Double = 0.0,
    val hpp: Double = 0.0,
    val updatedAt: Long = 0,
)
