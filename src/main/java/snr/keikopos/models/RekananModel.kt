/*
 * Maps a rekanan record between its entity and its synced model. It also adds a plain-function
 * form of the entity-to-model conversion.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.RekananEntity

/** Rekanan produksi seperti yang disinkronkan perangkat. */
@Serializable
data class RekananModel(
    val id: String = "",
    val nama: String = "",
    val alamat: String? = null,
    val telepon: String? = null,
    val kontak: String? = null,
    val jenisProses: String? = null,
    val npwp: String? = null,
    val keterangan: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val syncedMasukHost: Int = 1,
    val aktif: Int = 1,
)

fun RekananEntity.toModel() = RekananModel(
    id = id, nama = nama, alamat = alamat, telepon = telepon, kontak = kontak, jenisProses = jenisProses, npwp = npwp,
    keterangan = keterangan, rowVersion = rowVersion, isDeleted = isDeleted, syncedMasukHost = syncedMasukHost,
    aktif = aktif,
)

/**
 * syncedMasukHost and aktif default to 1. A decoded model without those keys writes 1 into the
 * entity.
 */
fun RekananModel.toEntity() = RekananEntity(
    id = id, nama = nama, alamat = alamat, telepon = telepon, kontak = kontak, jenisProses = jenisProses, npwp = npwp,
    keterangan = keterangan, rowVersion = rowVersion, isDeleted = isDeleted, syncedMasukHost = syncedMasukHost,
    aktif = aktif,
)

@JvmName("toModelRekanan")
fun toModel(rekanan: RekananEntity) = rekanan.toModel()
