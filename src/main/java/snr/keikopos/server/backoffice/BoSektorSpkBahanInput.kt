/*
 * Holds one serializable input record of codes, quantities, a price and references, with no logic
 * of its own.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that lacks any field:
 * missing strings become null and missing numbers become zero.
 */
@Serializable
data class BoSektorSpkBahanInput(
    val id: String? = null,
    val kodeBahan: String? = null,
    val qty: Double = 0.0,
    val satuan: String? = null,
    val kodeLokasi: String? = null,
    val tanggal: String? = null,
    val idx: Int = 0,
    val varianId: String? = null,
    val kodeProduk: String? = null,
    val qtyDikirim: Double = 0.0,
    val hargaSerah: Double = 0.0,
    val qtySisa: Double = 0.0,
    val kodeProduksi: String? = null,
    val noBatch: String? = null,
    val unitId: String? = null
)
