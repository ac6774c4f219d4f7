/*
 * Holds one flat record of String, Double and Int fields that kotlinx.serialization handles as one
 * value.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding needs every field present.
 */
@Serializable
data class BoJurnalUmumRiwayatRow(
    val id: String,
    val noTrx: String,
    val tanggal: String,
    val jenisTrx: String,
    val nominal: Double,
    val keterangan: String,
    val isAuto: Int,
    val isDeleted: Int,
    val totalDebet: Double,
    val totalKredit: Double,
    val jumlahBaris: Int
)
