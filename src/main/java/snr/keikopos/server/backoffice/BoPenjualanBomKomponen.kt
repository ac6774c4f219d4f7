/*
 * Serializable record for one item: code, optional name, quantity, unit, cost used and optional
 * prices.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * When decoding, only kodeBarang must be present; other fields take their defaults.
 */
@Serializable
data class BoPenjualanBomKomponen(
    val kodeBarang: String,
    val namaBarang: String? = null,
    val qty: Double = 0.0,
    val satuan: String? = null,
    val hppTerpakai: Double = 0.0,
    val harga: Double? = null,
    val hargaJual: Double? = null,
)
