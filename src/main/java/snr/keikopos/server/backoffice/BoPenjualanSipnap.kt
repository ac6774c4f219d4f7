/*
 * Carries six string fields in one serializable value.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so kotlinx decoding succeeds when an input omits it.
 */
@Serializable
data class BoPenjualanSipnap(
    val namaPasien  : String = "",
    val nikPasien   : String = "",
    val alamatPasien: String = "",
    val namaDokter  : String = "",
    val noSipDokter : String = "",
    val asalResep   : String = "",
)
