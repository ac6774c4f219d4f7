/*
 * Serializable record where only kode is required; other fields are nullable or default to zero.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * When decoding, absent fields take these defaults.
 */
@Serializable
data class BoPembelianBarang (
    val kode: String,
    val nama: String?= null,
    val satuan: String?= null,
    val satuan2: String?= null,
    val harga: Double = 0.0,
    val hpp: Double = 0.0,
    val lastHpp: Double = 0.0,
    val bkp: Int?= null,
    val stocked: Int?= null,
    val stok: Double = 0.0,
)
