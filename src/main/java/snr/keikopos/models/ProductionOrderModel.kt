/*
 * Maps a production work order (SPK) between its database entity and the model that devices sync.
 * The model carries planned and finished quantities, status, dates, costs and fee fields. Both
 * extension functions copy all thirty-three fields by name and do no arithmetic. Values such as
 * hppBahan or feeRekanan therefore arrive exactly as the sender computed them.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.ProductionOrderEntity

/** SPK produksi seperti yang disinkronkan perangkat. */
@Serializable
data class ProductionOrderModel(
    val id: String = "",
    val noSpk: String = "",
    val tanggal: String? = null,
    val kodeProduk: String = "",
    val qtyRencana: Double = 0.0,
    val qtySelesai: Double = 0.0,
    val qtyGagal: Double = 0.0,
    val status: String = "OPEN",
    val userId: String? = null,
    val lokasi: String? = null,
    val keterangan: String? = null,
    val tglMulai: String? = null,
    val tglSelesai: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
    val biayaProduksi: Double = 0.0,
    val tipeProduksi: String = "IN_HOUSE",
    val rekananId: String? = null,
    val tglKirim: String? = null,
    val tglTerima: String? = null,
    val kodeProduksi: String? = null,
    val noNota: String? = null,
    val nilaiNota: Double = 0.0,
    val hppBahan: Double = 0.0,
    val feeRekanan: Double = 0.0,
    val feeJasa: Double = 0.0,
    val feeKirim: Double = 0.0,
    val feeAdmin: Double = 0.0,
    val jasaDibayar: Double = 0.0,
    val klaimRekanan: Double = 0.0,
    val hppJasa: Double = 0.0,
    val nilaiTitip: Double = 0.0,
)

/**
 * A model decoded without status or tipeProduksi gets OPEN and IN_HOUSE. This direction always
 * takes the entity's own values, so those defaults apply only to JSON input.
 */
fun ProductionOrderEntity.toModel() = ProductionOrderModel(
    id = id, noSpk = noSpk, tanggal = tanggal, kodeProduk = kodeProduk, qtyRencana = qtyRencana,
    qtySelesai = qtySelesai, qtyGagal = qtyGagal, status = status, userId = userId, lokasi = lokasi,
    keterangan = keterangan, tglMulai = tglMulai, tglSelesai = tglSelesai, rowVersion = rowVersion,
    isDeleted = isDeleted, isSynced = isSynced, biayaProduksi = biayaProduksi, tipeProduksi = tipeProduksi,
    rekananId = rekananId, tglKirim = tglKirim, tglTerima = tglTerima, kodeProduksi = kodeProduksi, noNota = noNota,
    nilaiNota = nilaiNota, hppBahan = hppBahan, feeRekanan = feeRekanan, feeJasa = feeJasa, feeKirim = feeKirim,
    feeAdmin = feeAdmin, jasaDibayar = jasaDibayar, klaimRekanan = klaimRekanan, hppJasa = hppJasa,
    nilaiTitip = nilaiTitip,
)

/**
 * Named arguments protect against reordering. A column added to both classes must be listed here
 * and in toModel. Otherwise the side without it uses its default and the value is lost in transit.
 */
fun ProductionOrderModel.toEntity() = ProductionOrderEntity(
    id = id, noSpk = noSpk, tanggal = tanggal, kodeProduk = kodeProduk, qtyRencana = qtyRencana,
    qtySelesai = qtySelesai, qtyGagal = qtyGagal, status = status, userId = userId, lokasi = lokasi,
    keterangan = keterangan, tglMulai = tglMulai, tglSelesai = tglSelesai, rowVersion = rowVersion,
    isDeleted = isDeleted, isSynced = isSynced, biayaProduksi = biayaProduksi, tipeProduksi = tipeProduksi,
    rekananId = rekananId, tglKirim = tglKirim, tglTerima = tglTerima, kodeProduksi = kodeProduksi, noNota = noNota,
    nilaiNota = nilaiNota, hppBahan = hppBahan, feeRekanan = feeRekanan, feeJasa = feeJasa, feeKirim = feeKirim,
    feeAdmin = feeAdmin, jasaDibayar = jasaDibayar, klaimRekanan = klaimRekanan, hppJasa = hppJasa,
    nilaiTitip = nilaiTitip,
)
