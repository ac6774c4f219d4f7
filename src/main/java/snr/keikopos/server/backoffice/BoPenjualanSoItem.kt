/*
 * Carries one item record for kotlinx serialization; every field has a default, so input that
 * lacks a field still decodes.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Only kodeBarang, qty, harga and discount are non-nullable, with the three numbers defaulting to
 * 0.0; the other thirteen fields are null when absent.
 */
@Serializable
data class BoPenjualanSoItem(
    val id: String? = null,
    val kodeBarang: String = "",
    val namaBarang: String? = null,
    val qty: Double = 0.0,
    val harga: Double = 0.0,
    val discount: Double = 0.0,
    val satuan: String? = null,
    val satuan2: String? = null,
    val konversi: Double? = null,
    val lokasi: String? = null,
    val bkp: Int? = null,
    val pointEnabled: Int? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null,
    val hpp: Double? = null,
)
