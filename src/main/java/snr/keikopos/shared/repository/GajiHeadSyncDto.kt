/*
 * Carries a payroll header with its period, totals and payment status as sent by a device, and
 * copies it one-to-one into the database entity.
 */
package snr.keikopos.shared.repository

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.GajiHeadEntity

/** Daftar gaji yang dikirim perangkat. */
@Serializable
data class GajiHeadSyncDto(
    val id: String = "",
    val noTrx: String = "",
    val periode: String = "",
    val tanggal: String? = null,
    val totalBruto: Double? = null,
    val totalTunjangan: Double? = null,
    val totalPotongan: Double? = null,
    val totalPph: Double? = null,
    val totalNeto: Double? = null,
    val totalDibayar: Double? = null,
    val totalSisa: Double? = null,
    val statusBayar: String? = null,
    val metodeBayar: String? = null,
    val bank: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val syncedMasukHost: Int = 1,
    val serverId: String? = null,
    val syncError: String? = null,
)

/**
 * No total is checked against the detail rows; the header is stored exactly as received. A missing
 * `periode` or `noTrx` becomes the empty string, rowVersion defaults to 0, and a missing
 * syncedMasukHost becomes 1.
 */
fun GajiHeadSyncDto.toEntity() = GajiHeadEntity(
    id = id, noTrx = noTrx, periode = periode, tanggal = tanggal, totalBruto = totalBruto,
    totalTunjangan = totalTunjangan, totalPotongan = totalPotongan, totalPph = totalPph, totalNeto = totalNeto,
    totalDibayar = totalDibayar, totalSisa = totalSisa, statusBayar = statusBayar, metodeBayar = metodeBayar,
    bank = bank, keterangan = keterangan, userId = userId, rowVersion = rowVersion, isDeleted = isDeleted,
    syncedMasukHost = syncedMasukHost, serverId = serverId, syncError = syncError,
)
