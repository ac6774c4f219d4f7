/*
 * Serializable result holding a success flag, a message defaulting to empty, and an optional
 * BarangModel.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable
import snr.keikopos.models.BarangModel

@Serializable
data class BoBarangSaveResponse(
    val success: Boolean,
    val message: String = "",
    val barang: BarangModel? = null
)
