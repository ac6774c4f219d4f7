/*
 * Holds one product record as an immutable serializable value, identified by kode, with cost and
 * selling prices.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * When decoding, any omitted field takes its default, so only kode must be present in the input.
 */
@Serializable
data class BoPpobKasirProduk(
    val kode: String,
    val operator: String? = null,
    val nama: String? = null,
    val nominal: String? = null,
    val tipe: String? = null,
    val hpp: Double = 0.0,
    val hargaJual: Double = 0.0,
    val status: String = "AKTIF",
    val pascabayar: Boolean = false
)
