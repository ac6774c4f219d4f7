/*
 * Carries prescriptions between the database and the wire. A head holds doctor, patient, status
 * and iter counters, and detail lines hold quantities and dosing text. Each class has a pair of
 * extension functions that copy every field unchanged. Entity-to-model functions pass arguments by
 * position, and model-to-entity functions pass them by name.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.ResepHeadEntity
import snr.keikopos.db.entities.ResepDetailEntity

/**
 * status defaults to AKTIF, and iter and maxIter default to 0. Nothing here checks that iter stays
 * within maxIter.
 */
@Serializable
data class ResepHeadModel(
    val id: String = "",
    val noResep: String = "",
    val tglResep: String? = null,
    val namaDokter: String? = null,
    val sipDokter: String? = null,
    val alamatDokter: String? = null,
    val namaPasien: String? = null,
    val umurPasien: String? = null,
    val alamatPasien: String? = null,
    val teleponPasien: String? = null,
    val status: String = "AKTIF",
    val iter: Int = 0,
    val maxIter: Int = 0,
    val noTrxJual: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * The arguments are positional, so the entity fields must be listed in the model constructor's
 * order. Swapping two String fields, such as namaDokter and sipDokter, would still compile and
 * would silently mix their values.
 */
fun ResepHeadEntity.toModel() = ResepHeadModel(
    id, noResep, tglResep, namaDokter, sipDokter, alamatDokter, namaPasien, umurPasien, alamatPasien, teleponPasien,
    status, iter, maxIter, noTrxJual, keterangan, userId, rowVersion, isDeleted,
)

fun ResepHeadModel.toEntity() = ResepHeadEntity(
    id = id, noResep = noResep, tglResep = tglResep, namaDokter = namaDokter, sipDokter = sipDokter,
    alamatDokter = alamatDokter, namaPasien = namaPasien, umurPasien = umurPasien, alamatPasien = alamatPasien,
    teleponPasien = teleponPasien, status = status, iter = iter, maxIter = maxIter, noTrxJual = noTrxJual,
    keterangan = keterangan, userId = userId, rowVersion = rowVersion, isDeleted = isDeleted,
)

/**
 * One prescribed item, linked to its head through noResep. qtyResep and qtyDilayani are
 * independent values, and nothing checks one against the other.
 */
@Serializable
data class ResepDetailModel(
    val id: String = "",
    val noResep: String = "",
    val idx: Int = 0,
    val kodeBarang: String = "",
    val namaBarang: String? = null,
    val qtyResep: Double = 0.0,
    val qtyDilayani: Double = 0.0,
    val satuan: String? = null,
    val frekuensi: String? = null,
    val dosisPerMinum: String? = null,
    val waktuMinum: String? = null,
    val keteranganMinum: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * This mapping is positional, like the head mapping. It passes sixteen fields in the model's
 * parameter order.
 */
fun ResepDetailEntity.toModel() = ResepDetailModel(
    id, noResep, idx, kodeBarang, namaBarang, qtyResep, qtyDilayani, satuan, frekuensi, dosisPerMinum, waktuMinum,
    keteranganMinum, noBatch, tglExpired, rowVersion, isDeleted,
)

fun ResepDetailModel.toEntity() = ResepDetailEntity(
    id = id, noResep = noResep, idx = idx, kodeBarang = kodeBarang, namaBarang = namaBarang, qtyResep = qtyResep,
    qtyDilayani = qtyDilayani, satuan = satuan, frekuensi = frekuensi, dosisPerMinum = dosisPerMinum,
    waktuMinum = waktuMinum, keteranganMinum = keteranganMinum, noBatch = noBatch, tglExpired = tglExpired,
    rowVersion = rowVersion, isDeleted = isDeleted,
)
