/*
 * Serializable holder for optional identifiers, three text fields and a list of rows.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates omitted keys.
 */
@Serializable
data class BoPenggajianGajiSimpanRequest(
    val email: String? = null,
    val id: String? = null,
    val noTrx: String? = null,
    val periode: String = "",
    val tanggal: String = "",
    val keterangan: String = "",
    val userId: String? = null,
    val baris: List<BoPenggajianGajiBarisRequest> = emptyList(),
)
