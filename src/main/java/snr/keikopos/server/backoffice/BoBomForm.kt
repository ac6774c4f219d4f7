/*
 * Holds one serializable form record; only email, produkJadi and kodeBahan lack defaults, so input
 * missing them fails to decode.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Omitted keys decode to defaults: qty 0.0, urutanProses 0, tipeBom "PRODUKSI", others null.
 */
@Serializable
data class BoBomForm(
    val email: String,
    val id: String? = null,
    val produkJadi: String,
    val kodeBahan: String,
    val qty: Double = 0.0,
    val satuan: String? = null,
    val urutanProses: Int = 0,
    val namaProses: String? = null,
    val lokasi: String? = null,
    val varianId: String? = null,
    val tipeBom: String? = "PRODUKSI",
)
