/*
 * Carries a salary payment sent by a device and copies it one-to-one into the database entity.
 * Fields absent from the JSON take the defaults declared here.
 */
package snr.keikopos.shared.repository

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.GajiBayarEntity

/** Pembayaran gaji yang dikirim perangkat. */
@Serializable
data class GajiBayarSyncDto(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val karyawanId: String? = null,
    val namaKaryawan: String? = null,
    val jumlah: Double? = null,
    val potongBon: Double? = null,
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
 * Every field is copied by name with no conversion. A payload missing syncedMasukHost arrives with
 * 1 and rowVersion 0.
 */
fun GajiBayarSyncDto.toEntity() = GajiBayarEntity(
    id = id, noTrx = noTrx, tanggal = tanggal, karyawanId = karyawanId, namaKaryawan = namaKaryawan, jumlah = jumlah,
    potongBon = potongBon, metodeBayar = metodeBayar, bank = bank, keterangan = keterangan, userId = userId,
    rowVersion = rowVersion, isDeleted = isDeleted, syncedMasukHost = syncedMasukHost, serverId = serverId,
    syncError = syncError,
)
