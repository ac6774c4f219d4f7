/*
 * Serializable records of stock driven below zero, plus a wrapper that lists them in a response.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Stok [kode] di [lokasi] yang menjadi minus ([stok]) oleh nota [noTrx] pada [waktu] (epoch ms). */
@Serializable
data class OversellModel(
    val kode: String = "",
    val lokasi: String = "",
    val noTrx: String = "",
    val stok: Double = 0.0,
    val waktu: Long = 0,
)

/**
 * An items key missing from the JSON decodes to an empty list.
 */
@Serializable
data class OversellResponse(val items: List<OversellModel> = emptyList())
