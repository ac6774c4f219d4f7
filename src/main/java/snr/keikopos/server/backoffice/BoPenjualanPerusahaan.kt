/*
 * A serializable record of seven optional fields, all nullable and all defaulted.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * On decode, absent fields take their defaults: null for strings, 0 for pkp, 0.0 for ppnVal.
 */
@Serializable
data class BoPenjualanPerusahaan(
    val naPer: String? = null,
    val alamat: String? = null,
    val tlp: String? = null,
    val npwp: String? = null,
    val pkp: Int? = 0,
    val ppnVal: Double? = 0.0,
    val tipeUsaha: String? = null
)
