/*
 * Serializable stock transfer between an origin and a destination location. A head carries the
 * total and item count, and detail lines carry item, quantity, units, conversion, variant, unit
 * and batch. TransferStockTransactionDto bundles one head with its details, and an empty detail
 * list is the default. Extension functions map each part to and from its Room entity without
 * changing values.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.TransferStockDetailEntity
import snr.keikopos.db.entities.TransferStockHeadEntity

@Serializable
data class TransferStockHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val lokasiAsal: String? = null,
    val lokasiTujuan: String? = null,
    val total: Double? = null,
    val totalItem: Int? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
    val rowVersion: Long = 0,
)

/**
 * idTransfer and idx are non-null with defaults, so a detail decoded without them gets an empty
 * string and 0.
 */
@Serializable
data class TransferStockDetailModel(
    val id: String = "",
    val idTransfer: String = "",
    val idx: Int = 0,
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val hpp: Double? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val satuan2: String? = null,
    val satuanInput: String? = null,
    val konversi: Double? = null,
    val lokasiAsal: String? = null,
    val lokasiTujuan: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val noBatch: String? = null,
    val isDeleted: Int = 0,
    val rowVersion: Long = 0,
)

/** Satu transfer stok yang dikirim perangkat: kepala dan barisnya. */
@Serializable
data class TransferStockTransactionDto(
    val head: TransferStockHeadModel = TransferStockHeadModel(),
    val details: List<TransferStockDetailModel> = emptyList(),
)

/**
 * Positional copy into the head model in its declared order.
 */
fun TransferStockHeadEntity.toModel() = TransferStockHeadModel(
    id, noTrx, tanggal, lokasiAsal, lokasiTujuan, total, totalItem, keterangan, userId, isDeleted, rowVersion,
)

/**
 * Named arguments, so this direction does not depend on the entity's parameter order.
 */
fun TransferStockHeadModel.toEntity() = TransferStockHeadEntity(
    id = id, noTrx = noTrx, tanggal = tanggal, lokasiAsal = lokasiAsal, lokasiTujuan = lokasiTujuan, total = total,
    totalItem = totalItem, keterangan = keterangan, userId = userId, isDeleted = isDeleted, rowVersion = rowVersion,
)

/**
 * Positional copy. satuan, satuan2 and satuanInput are all String?, and lokasiAsal and
 * lokasiTujuan share a type, so a reorder would swap them silently.
 */
fun TransferStockDetailEntity.toModel() = TransferStockDetailModel(
    id, idTransfer, idx, tanggal, kodeBarang, namaBarang, hpp, qty, satuan, satuan2, satuanInput, konversi,
    lokasiAsal, lokasiTujuan, varianId, unitId, noBatch, isDeleted, rowVersion,
)

/**
 * Positional like the detail toModel, so both directions break together if the entity's parameter
 * order changes.
 */
fun TransferStockDetailModel.toEntity() = TransferStockDetailEntity(
    id, idTransfer, idx, tanggal, kodeBarang, namaBarang, hpp, qty, satuan, satuan2, satuanInput, konversi,
    lokasiAsal, lokasiTujuan, varianId, unitId, noBatch, isDeleted, rowVersion,
)
