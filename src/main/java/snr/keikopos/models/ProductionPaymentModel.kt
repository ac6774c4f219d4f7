/*
 * Moves a service payment record of a work order between the entity and the synced model. All
 * fifteen fields are copied by name in each direction.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.ProductionPaymentEntity

/** Pembayaran jasa rekanan seperti yang disinkronkan perangkat. */
@Serializable
data class ProductionPaymentModel(
    val id: String = "",
    val noSpk: String = "",
    val tanggal: String? = null,
    val jumlah: Double = 0.0,
    val pph23: Double = 0.0,
    val pphRate: Double = 0.0,
    val jenis: String = "CICILAN",
    val kodeAkunBayar: String = "",
    val metodeBayar: String? = null,
    val bukti: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
)

/**
 * pph23 and pphRate are copied as stored. Neither mapping computes one from jumlah and the other,
 * so both stay as the sender set them.
 */
fun ProductionPaymentEntity.toModel() = ProductionPaymentModel(
    id = id, noSpk = noSpk, tanggal = tanggal, jumlah = jumlah, pph23 = pph23, pphRate = pphRate, jenis = jenis,
    kodeAkunBayar = kodeAkunBayar, metodeBayar = metodeBayar, bukti = bukti, keterangan = keterangan, userId = userId,
    rowVersion = rowVersion, isDeleted = isDeleted, isSynced = isSynced,
)

/**
 * A model decoded without jenis gets CICILAN, and one without kodeAkunBayar gets an empty string.
 * These values then reach the entity.
 */
fun ProductionPaymentModel.toEntity() = ProductionPaymentEntity(
    id = id, noSpk = noSpk, tanggal = tanggal, jumlah = jumlah, pph23 = pph23, pphRate = pphRate, jenis = jenis,
    kodeAkunBayar = kodeAkunBayar, metodeBayar = metodeBayar, bukti = bukti, keterangan = keterangan, userId = userId,
    rowVersion = rowVersion, isDeleted = isDeleted, isSynced = isSynced,
)
