/*
 * Holds one service row as a flat serializable value, with money amounts as Double and dates kept
 * as plain strings.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Only id, noTicket and status lack defaults, so decoding requires them; any other missing field
 * becomes an empty string, 0.0 or 0.
 */
@Serializable
data class BoSektorServisRow(
    val id: String,
    val noTicket: String,
    val deviceId: String = "",
    val pelanggan: String = "",   // Customer name
    val perangkat: String = "",   // Device
    val noPolisi: String = "",    // Plate number
    val status: String,
    val estimasiBiaya: Double = 0.0,
    val estimasiSelesai: String = "",
    val totalPart: Double = 0.0,
    val totalJasa: Double = 0.0,
    val totalBiaya: Double = 0.0,
    val teknisi: String = "",
    val catatan: String = "",
    val tglMasuk: String = "",
    val tglSelesai: String = "",
    val noTrx: String = "",
    val mekanikId: String = "",
    val isDeleted: Int = 0
)
