/*
 * Defines the hutang record and a push wrapper around one entry, and copies between the record and
 * its stored entity.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.HutangEntity

/**
 * Only id, noTrx and the sync fields are non-null; the payment split, bank and giro fields are all
 * optional.
 */
@Serializable
data class HutangModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val beliId: String? = null,
    val bayar: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val bank: String? = null,
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/** Satu pembayaran hutang dari perangkat. */
@Serializable
data class HutangTransactionDto(val entry: HutangModel = HutangModel())

fun HutangEntity.toModel() = HutangModel(
    id, noTrx, tanggal, supplier, namaSupplier, beliId, bayar, tunai, nonTunai, bank, metodeBayar, noBG, tglBG,
    jatuhTempoBG, bankBG, keterangan, userId, rowVersion, isDeleted,
)

/**
 * tanggal.orEmpty() turns a null date into an empty string, so a model sent with tanggal = null
 * reads back through toModel as "" rather than null.
 */
fun HutangModel.toEntity() = HutangEntity(
    id, noTrx, tanggal.orEmpty(), supplier, namaSupplier, beliId, bayar, tunai, nonTunai, bank, metodeBayar, noBG, tglBG,
    jatuhTempoBG, bankBG, keterangan, userId, rowVersion, isDeleted,
)
