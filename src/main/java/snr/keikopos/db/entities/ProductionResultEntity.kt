/*
 * Room row for the output of an SPK placed into stock, indexed on noSpk. Two companion invoke
 * forms, selected by argument names, cover completing an order and receiving TITIP work. An extra
 * copy adjusts id, costs and flags under alias names. Its body names rowVersion, so it reaches the
 * generated copy rather than itself.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Hasil produksi SPK [noSpk]: [qty] jadi dan [qtyGagal] gagal dari [kodeProduk] masuk stok di [kodeLokasi]. */
@Entity(tableName = "ProductionResult", indices = [Index("noSpk")])
data class ProductionResultEntity(
    @PrimaryKey val id: String = "",
    val noSpk: String = "",
    val kodeProduk: String = "",
    val qty: Double = 0.0,
    val qtyGagal: Double = 0.0,
    val kodeLokasi: String? = null,
    val tanggal: String? = null,
    val userId: String? = null,
    val keterangan: String? = null,
    val varianId: String? = null,
    val hargaKesepakatan: Double = 0.0,
    val hpp: Double = 0.0,
    val nilaiSerah: Double = 0.0,
    val hppKain: Double = 0.0,
    val feeRekanan: Double = 0.0,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
) {
    /**
     * The completion form maps lokasiId to kodeLokasi, versi to rowVersion and violation to
     * isDeleted. It leaves varianId null and hargaKesepakatan, hpp, nilaiSerah, hppKain and
     * feeRekanan at 0.0. The receive form fills those costs, storing hppPerPcs as hpp and version
     * as rowVersion. In the copy below, id can be replaced, and rowVersion is the first non-null
     * of versi and updatedAt, else it keeps its old value. isDirty, when given, overrides
     * isDeleted: copy(isDeleted = 0, isDirty = 1) stores 1.
     */
    companion object {
        /** Hasil saat SPK selesai: [lokasiId] = kodeLokasi, [versi] = rowVersion, [violation] = isDeleted. */
        operator fun invoke(
            id: String, noSpk: String, kodeProduk: String, qty: Double, qtyGagal: Double, lokasiId: String?,
            tanggal: String?, userId: String?, keterangan: String?, versi: Long, violation: Int, isSynced: Int,
        ): ProductionResultEntity = ProductionResultEntity(
            id = id, noSpk = noSpk, kodeProduk = kodeProduk, qty = qty, qtyGagal = qtyGagal, kodeLokasi = lokasiId,
            tanggal = tanggal, userId = userId, keterangan = keterangan, rowVersion = versi, isDeleted = violation,
            isSynced = isSynced,
        )

        /** Hasil tahap terima SPK TITIP: [hppPerPcs] = hpp, [version] = rowVersion. */
        operator fun invoke(
            id: String, noSpk: String, kodeProduk: String, qty: Double, qtyGagal: Double, kodeLokasi: String?,
            tanggal: String?, userId: String?, keterangan: String?, varianId: String?, hargaKesepakatan: Double,
            hppPerPcs: Double, nilaiSerah: Double, hppKain: Double, feeRekanan: Double, version: Long, isDeleted: Int,
            isSynced: Int,
        ): ProductionResultEntity = ProductionResultEntity(
            id = id, noSpk = noSpk, kodeProduk = kodeProduk, qty = qty, qtyGagal = qtyGagal, kodeLokasi = kodeLokasi,
            tanggal = tanggal, userId = userId, keterangan = keterangan, varianId = varianId,
            hargaKesepakatan = hargaKesepakatan, hpp = hppPerPcs, nilaiSerah = nilaiSerah, hppKain = hppKain,
            feeRekanan = feeRekanan, rowVersion = version, isDeleted = isDeleted, isSynced = isSynced,
        )
    }

    /** Salinan dengan nama lain: [versi]/[updatedAt] = rowVersion, [isDirty] = isDeleted. */
    fun copy(
        id: String = this.id,
        hpp: Double = this.hpp,
        feeRekanan: Double = this.feeRekanan,
        isDeleted: Int = this.isDeleted,
        isSynced: Int = this.isSynced,
        versi: Long? = null,
        updatedAt: Long? = null,
        isDirty: Int? = null,
    ): ProductionResultEntity = copy(
        id = id,
        hpp = hpp,
        feeRekanan = feeRekanan,
        rowVersion = versi ?: updatedAt ?: rowVersion,
        isDeleted = isDirty ?: isDeleted,
        isSynced = isSynced,
    )
}
