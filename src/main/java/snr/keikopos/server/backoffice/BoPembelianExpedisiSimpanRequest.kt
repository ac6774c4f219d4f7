/*
 * A kotlinx-serializable data class holding the fields of a save request, with email and nama
 * defaulting to empty strings.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Each field has a default, so decoding still succeeds when any key is absent; the absent optional
 * fields become null.
 */
@Serializable
data class BoPembelianExpedisiSimpanRequest(
    val email: String = "",
    val nama: String = "",
    val alamat: String? = null,
    val telepon: String? = null,
    val npwp: String? = null,
    val bank: String? = null,
    val noRekening: String? = null,
    val namaRekening: String? = null,
)
