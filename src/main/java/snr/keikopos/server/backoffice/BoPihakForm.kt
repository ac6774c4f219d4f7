/*
 * Carries one record as plain data for kotlinx.serialization, with email, kode and nama required
 * and all other fields optional.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Decoding fails without email, kode or nama; default Json settings skip encoding fields left at
 * their null defaults.
 */
@Serializable
data class BoPihakForm(
    val email: String,
    val id: String? = null,
    val kode: String,
    val nama: String,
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
    val pointKonversi: Double? = null,
    val pointExpired: String? = null,
)
