/*
 * Holds a cashier's PPOB status as an immutable serializable record.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts missing keys and fills them with false or null.
 */
@Serializable
data class BoPpobKasirStatus(
    val aktif: Boolean = false,
    val terverifikasi: Boolean = false,
    val kodeAgen: String? = null,
    val alamat: String? = null,
    val saldo: Double? = null,
    val email: String? = null,
    val pesan: String? = null
)
