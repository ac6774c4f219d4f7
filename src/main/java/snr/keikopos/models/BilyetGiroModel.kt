/*
 * Describes one bilyet giro as it is serialized: number, dates, amount, bank, counterparty,
 * direction and source transaction.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Absent JSON keys decode to the defaults, with status starting as BEREDAR.
 */
@Serializable
data class BilyetGiroModel(
    val id: String = "",
    val noBG: String = "",
    val tanggalBG: String = "",
    val jatuhTempo: String = "",
    val nominal: Double = 0.0,
    val bank: String = "",
    val namaPihak: String? = null,
    val status: String = "BEREDAR",
    val arah: String = "",
    val sumberTipe: String = "",
    val sumberNoTrx: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)
