/*
 * Defines a serializable data record of codes, quantities, prices and an index, with no logic
 * beyond generated equality, copy and serialization.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding treats each field as optional and fills absent ones
 * with empty strings or zeros.
 */
@Serializable
data class BoSektorSpkBahan(
    val id: String = "",
    val kodeBahan: String = "",
    val namaBahan: String = "",
    val qty: Double = 0.0,
    val satuan: String = "",
    val kodeLokasi: String = "",
    val tanggal: String = "",
    val idx: Int = 0,
    val varianId: String = "",
    val kodeProduk: String = "",
    val qtyDikirim: Double = 0.0,
    val hargaSerah: Double = 0.0,
    val qtySisa: Double = 0.0,
    val kodeProduksi: String = "",
    val noBatch: String = "",
    val unitId: String = "",
    val isDeleted: Int = 0,
)
