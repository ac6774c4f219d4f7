/*
 * Serializable response holding a success flag, a message, two default strings and a list of
 * BoJurnalUmumAkunRow entries.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing keys and the class can be built
 * without arguments.
 */
@Serializable
data class BoJurnalUmumInitResponse(
    val success: Boolean = true,
    val message: String = "",
    val defaultDari: String = "",
    val defaultSampai: String = "",
    val akun: List<BoJurnalUmumAkunRow> = emptyList(),
)
