/*
 * Serializable save request carrying header fields, a rowVersion and detail rows.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any key is absent.
 */
@Serializable
data class BoJurnalUmumSimpanRequest(
    val email: String? = null,
    val id: String = "",
    val tanggal: String = "",
    val keterangan: String = "",
    val userId: String = "",
    val rowVersion: Long = 0L,
    val details: List<BoJurnalUmumDetailIn> = emptyList(),
)
