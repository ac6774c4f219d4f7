package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Baris nota jual asal untuk retur. */
@Serializable
data class BoReturJualNotaAsalRow(
    val kodeBarang: String? = null,
    val unitId: String? = null,
    val qty: Double = 0.0,
    val hpp: Double = 0.0
)
