/*
 * Room row for one material drawn for an SPK, indexed on noSpk. Rows come from two companion
 * invoke forms, chosen by argument names. One is a back-office form that carries every column; the
 * other is a BOM form used when the order starts, which leaves the delivery and batch fields
 * empty. The extra copy accepts several alias names for rowVersion and isDeleted. Its body names
 * rowVersion, which only the generated copy has, so that inner call reaches the generated copy and
 * does not recurse.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Bahan [kodeBahan] sebanyak [qty] untuk SPK [noSpk]; [kodeProduk] kosong berarti bahan bersama semua
 * produk SPK. Pada SPK TITIP [qtyDikirim] x [hargaSerah] menjadi nilai nota serah bahan; [unitId] roll.
 */
@Entity(tableName = "ProductionMaterialUse", indices = [Index("noSpk")])
data class ProductionMaterialUseEntity(
    @PrimaryKey val id: String = "",
    val noSpk: String = "",
    val kodeBahan: String = "",
    val qty: Double = 0.0,
    val satuan: String? = null,
    val kodeLokasi: String? = null,
    val tanggal: String? = null,
    val userId: String? = null,
    val idx: Int = 0,
    val varianId: String? = null,
    val kodeProduk: String? = null,
    val qtyDikirim: Double = 0.0,
    val hargaSerah: Double = 0.0,
    val qtySisa: Double = 0.0,
    val kodeProduksi: String? = null,
    val noBatch: String? = null,
    val unitId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
) {
    /**
     * The back-office form maps kodeProdukBahan to kodeProduk and passes everything else under its
     * own name. The BOM form maps qtyPakai to qty, lokasiAsal to kodeLokasi, urutanPemakaian to
     * idx, targetProduct to kodeProduk, tanggalUbah to rowVersion and isDirty to isSynced. It
     * leaves qtyDikirim, hargaSerah and qtySisa at 0.0 and kodeProduksi, noBatch and unitId null.
     * In the copy below, isDirty instead fills isDeleted, and rowVersion takes the first non-null
     * of versi, versionStamp and updatedAt: copy(versionStamp = 5, updatedAt = 9) stores 5.
     */
    companion object {
        /** Bentuk simpan back office: [kodeProdukBahan] = kodeProduk. */
        operator fun invoke(
            id: String, noSpk: String, kodeBahan: String, qty: Double, satuan: String?, kodeLokasi: String?,
            tanggal: String?, userId: String?, idx: Int, varianId: String?, kodeProdukBahan: String?, qtyDikirim: Double,
            hargaSerah: Double, qtySisa: Double, kodeProduksi: String?, noBatch: String?, unitId: String?,
            rowVersion: Long, isDeleted: Int, isSynced: Int,
        ): ProductionMaterialUseEntity = ProductionMaterialUseEntity(
            id = id, noSpk = noSpk, kodeBahan = kodeBahan, qty = qty, satuan = satuan, kodeLokasi = kodeLokasi,
            tanggal = tanggal, userId = userId, idx = idx, varianId = varianId, kodeProduk = kodeProdukBahan,
            qtyDikirim = qtyDikirim, hargaSerah = hargaSerah, qtySisa = qtySisa, kodeProduksi = kodeProduksi,
            noBatch = noBatch, unitId = unitId, rowVersion = rowVersion, isDeleted = isDeleted, isSynced = isSynced,
        )

        /** Pemakaian bahan dari BOM saat SPK dimulai ([targetProduct] = kodeProduk, [isDirty] = isSynced). */
        operator fun invoke(
            uuid: String, noSpk: String, kodeBahan: String, qtyPakai: Double, satuan: String?, lokasiAsal: String?,
            tanggalPakai: String?, userId: String?, urutanPemakaian: Int, varianId: String?, targetProduct: String?,
            tanggalUbah: Long, isDeleted: Int, isDirty: Int,
        ): ProductionMaterialUseEntity = ProductionMaterialUseEntity(
            id = uuid, noSpk = noSpk, kodeBahan = kodeBahan, qty = qtyPakai, satuan = satuan, kodeLokasi = lokasiAsal,
            tanggal = tanggalPakai, userId = userId, idx = urutanPemakaian, varianId = varianId, kodeProduk = targetProduct,
            rowVersion = tanggalUbah, isDeleted = isDeleted, isSynced = isDirty,
        )
    }

    /** Salinan dengan nama lain: [versi]/[versionStamp]/[updatedAt] = rowVersion, [isDirty] = isDeleted. */
    fun copy(
        qtyDikirim: Double = this.qtyDikirim,
        hargaSerah: Double = this.hargaSerah,
        isDeleted: Int = this.isDeleted,
        isSynced: Int = this.isSynced,
        versi: Long? = null,
        versionStamp: Long? = null,
        updatedAt: Long? = null,
        isDirty: Int? = null,
    ): ProductionMaterialUseEntity = copy(
        qtyDikirim = qtyDikirim,
        hargaSerah = hargaSerah,
        rowVersion = versi ?: versionStamp ?: updatedAt ?: rowVersion,
        isDeleted = isDirty ?: isDeleted,
        isSynced = isSynced,
    )
}
