/*
 * Carries an employee record sent by a device and copies it one-to-one into the database entity.
 */
package snr.keikopos.shared.repository

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.KaryawanEntity

/** Karyawan yang dikirim perangkat. */
@Serializable
data class KaryawanSyncDto(
    val id: String = "",
    val nama: String = "",
    val nik: String? = null,
    val npwp: String? = null,
    val jabatan: String? = null,
    val alamat: String? = null,
    val telepon: String? = null,
    val tanggalMasuk: String? = null,
    val statusPtkp: String? = null,
    val gajiPokok: Double? = 0.0,
    val aktif: Int? = 1,
    val keterangan: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val syncedMasukHost: Int = 1,
)

/**
 * Fields are copied unchanged. A payload that omits gajiPokok or aktif gets 0.0 and 1, but an
 * explicit null stays null. A missing syncedMasukHost becomes 1.
 */
fun KaryawanSyncDto.toEntity() = KaryawanEntity(
    id = id, nama = nama, nik = nik, npwp = npwp, jabatan = jabatan, alamat = alamat, telepon = telepon,
    tanggalMasuk = tanggalMasuk, statusPtkp = statusPtkp, gajiPokok = gajiPokok, aktif = aktif, keterangan = keterangan,
    rowVersion = rowVersion, isDeleted = isDeleted, syncedMasukHost = syncedMasukHost,
)
