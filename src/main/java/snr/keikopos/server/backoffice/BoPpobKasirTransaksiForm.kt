/*
 * Serializable form holding a cashier PPOB transaction's product, phone, transaction numbers,
 * nominal and admin fee.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field, and jenis defaults
 * to PRABAYAR.
 */
@Serializable
data class BoPpobKasirTransaksiForm(
    val email: String = "",
    val jenis: String = "PRABAYAR",
    val kodeProduk: String = "",
    val noHp: String = "",
    val noTrx: String = "",
    val refId: String? = null,
    val nominal: Double = 0.0,
    val biayaAdmin: Double = 0.0,
)
