package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * DTO pihak untuk backoffice.
 */
@Serializable
data class BoPihakItem(
    val id: String,
    val kode: String,
    val nama: String?,
    val tlp: String? = null,
    val alamat: String? = null,
    val saldo: Double? = null,
    val saldoAwal: Double? = null,
    val region: String? = null,
    val emailKontak: String? = null,
    val npwp: String? = null,
    val cp: String? = null,
    val notes: String? = null,
    val tipeHarga: String? = null,
    val nonPoint: Int? = null,
    val limitPiutang: Double? = null,
    val point: Double? = null,
    val pointKonversi: Double? = null,
    val pointExpired: String? = null,
    val isDeleted: Int = 0,
)
