/*
 * Holds one company row for kotlinx serialization; only id and naPer are required, and every other
 * field may be null.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * A missing pkp, ppnVal or pointKonversi key decodes as zero, while an explicit null in the input
 * stays null.
 */
@Serializable
data class BoPerusahaanBaris(
    val id: String,
    val naPer: String,
    val npwp: String? = null,
    val deskripsi: String? = null,
    val alamat: String? = null,
    val tlp: String? = null,
    val promo: String? = null,
    val pkp: Int? = 0,
    val ppnVal: Double? = 0.0,
    val pointKonversi: Double? = 0.0,
    val resetFaktur: String? = null,
    val tipeUsaha: String? = null
)
