/*
 * Room registry row for one tenant account, keyed by email rather than uid. Two mappers convert
 * between this entity and UsersMasterModel. isPkp is stored as an Int and exposed on the model as
 * a Boolean.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import snr.keikopos.models.UsersMasterModel

/**
 * Akun tenant terdaftar (registry), satu baris per [email]. [syncedUpdateAt] naik di tiap
 * perubahan (dasar tarik delta); [dbPath] file database tenant.
 */
@Entity(tableName = "UsersMaster")
data class UsersMasterEntity(
    val uid: String = "",
    @PrimaryKey val email: String = "",
    val nama: String? = null,
    val password: String = "",
    val tanggalRegistrasi: String? = null,
    val expired: String? = null,
    val type: String? = null,
    val kodePerusahaan: String? = null,
    val perusahaanNama: String? = null,
    val perusahaanSlogan: String? = null,
    val perusahaanAlamat: String? = null,
    val perusahaanTlp: String? = null,
    val licenseToken: String? = null,
    val isPkp: Int = 0,
    val syncedUpdateAt: Long = 0,
    val dbPath: String? = null,
)

/**
 * Only isPkp equal to 1 maps to true; 0 or any other stored value maps to false. All other fields
 * are copied as they are.
 */
fun UsersMasterEntity.toModel() = UsersMasterModel(
    uid = uid,
    email = email,
    nama = nama,
    password = password,
    tanggalRegistrasi = tanggalRegistrasi,
    expired = expired,
    type = type,
    kodePerusahaan = kodePerusahaan,
    perusahaanNama = perusahaanNama,
    perusahaanSlogan = perusahaanSlogan,
    perusahaanAlamat = perusahaanAlamat,
    perusahaanTlp = perusahaanTlp,
    isPkp = isPkp == 1,
    syncedUpdateAt = syncedUpdateAt,
    dbPath = dbPath,
    licenseToken = licenseToken,
)

/**
 * Arguments are positional, so licenseToken must stay before isPkp as in the constructor. The
 * Boolean is written back as 1 or 0, so a round trip through toModel keeps the flag.
 */
fun UsersMasterModel.toEntity() = UsersMasterEntity(
    uid, email, nama, password, tanggalRegistrasi, expired, type, kodePerusahaan, perusahaanNama,
    perusahaanSlogan, perusahaanAlamat, perusahaanTlp, licenseToken, if (isPkp) 1 else 0,
    syncedUpdateAt, dbPath,
)
