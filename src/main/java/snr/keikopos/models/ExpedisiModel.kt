/*
 * Defines the serializable expedisi record with contact, tax and bank account details.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Only id, nama, rowVersion and isDeleted are non-null.
 */
@Serializable
data class ExpedisiModel(
    val id: String = "",
    val nama: String = "",
    val alamat: String? = null,
    val telepon: String? = null,
    val npwp: String? = null,
    val bank: String? = null,
    val noRekening: String? = null,
    val namaRekening: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)
