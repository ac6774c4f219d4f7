/*
 * Holds one sales line item as a serializable data class; every field has a default, so decoding
 * accepts input that leaves out any key.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Only kodeBarang and discount are non-nullable, so when their keys are absent they take their
 * defaults, while every other missing field decodes to null.
 */
@Serializable
data class BoPenjualanItem(
    val id: String? = null,
    val kodeBarang: String = "",
    val namaBarang: String? = null,
    val unitQty: Double? = null,
    val qty: Double? = null,
    val unitHarga: Double? = null,
    val harga: Double? = null,
    val hargaJual: Double? = null,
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
    val hpp: Double? = null
)
