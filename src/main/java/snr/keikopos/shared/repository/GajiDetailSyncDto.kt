/*
 * Carries one employee's salary row sent by a device, including tax and paid amounts, and copies
 * it one-to-one into the database entity.
 */
package snr.keikopos.shared.repository

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.GajiDetailEntity

/** Baris gaji yang dikirim perangkat. */
@Serializable
data class GajiDetailSyncDto(
    val id: String = "",
    val noTrx: String = "",
    val idx: Int = 0,
    val tanggal: String? = null,
    val karyawanId: String? = null,
    val namaKaryawan: String? = null,
    val nik: String? = null,
    val npwp: String? = null,
    val jabatan: String? = null,
    val gajiPokok: Double? = null,
    val tunjangan: Double? = null,
    val potongan: Double? = null,
    val bruto: Double? = null,
    val pph21: Double? = null,
    val neto: Double? = null,
    val dibayar: Double? = null,
    val sisa: Double? = null,
    val keterangan: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val syncedMasukHost: Int = 1,
    val serverId: String? = null,
    val syncError: String? = null,
)

/**
 * Copies each field as is; no amount is recomputed here. `idx` defaults to 0 when the payload
 * omits it, and rowVersion defaults to 0, so ordering and versioning depend on what the device
 * sent. A missing syncedMasukHost becomes 1.
 */
fun GajiDetailSyncDto.toEntity() = GajiDetailEntity(
    id = id, noTrx = noTrx, idx = idx, tanggal = tanggal, karyawanId = karyawanId, namaKaryawan = namaKaryawan,
    nik = nik, npwp = npwp, jabatan = jabatan, gajiPokok = gajiPokok, tunjangan = tunjangan, potongan = potongan,
    bruto = bruto, pph21 = pph21, neto = neto, dibayar = dibayar, sisa = sisa, keterangan = keterangan,
    rowVersion = rowVersion, isDeleted = isDeleted, syncedMasukHost = syncedMasukHost, serverId = serverId,
    syncError = syncError,
)
