/*
 * Holds one customer's reference data (code, name, balance, credit limit, points, price type,
 * contact) as a serializable value.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent: saldo, limitPiutang and point then become
 * 0.0, and the other defaulted fields become null.
 */
@Serializable
data class BoPenjualanCustomerRef(
    val kode: String,
    val nama: String?,
    val saldo: Double = 0.0,
    val limitPiutang: Double = 0.0,
    val point: Double = 0.0,
    val pointAwal: Double? = null,
    val pointKonversi: Double? = null,
    val pointExpired: String? = null,
    val tglAkhirPoint: String? = null,
    val nonPoint: Int? = null,
    val tipeHarga: String? = null,
    val alamat: String? = null,
    val telepon: String? = null,
)
